/*
 * A registration form. onCreate loads the station nodes into the local database when they are
 * missing, fetching them with GET and saving them through storeNodes. The nearest-station field
 * opens a single-choice dialog of active nodes, labelled in Greek or English by the device
 * language. Submit checks required fields, then password match, then the terms checkbox, and shows
 * a toast for the first check that fails. When all pass, it copies the inputs into static fields
 * and runs ATRegister with twelve positional arguments.
 */
package gr.peldero.passenger.Account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import gr.peldero.passenger.Asyncs.ATRegister;
import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.DatabaseNew;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.POJOS.TheNodes;
import gr.peldero.passenger.ParseJSON;
import gr.peldero.passenger.R;
import gr.peldero.passenger.ShowRegistrationTerms;
import gr.peldero.passenger.Utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUser extends AppCompatActivity implements View.OnClickListener {

    /**
     * Public static copies of the last submitted form, filled just before ATRegister runs.
     */
    public static String _name,
                        _last_name,
                        _mail,
                        _mobile,
                        _pass1,
                        _pass2,
                        _newsletter,
                        _the_member_type,
                        _father_name,
                        _identity,
                        _phone,
                        _nearest_station;

    EditText nameET,
            lastnameET,
            mailET,
            mobileET,
            passET1,
            passET2,
            fatherNameET,
            identityET,
            phoneET,
            nearestStationET;

    CheckBox newsLetter;
    ConstraintLayout layout;
    Button submit_btn;
    Toolbar toolbar;
    CharSequence[] items = null;

    DatabaseNew db;

    private CheckBox termsCheckbox;
    private TextView termsLink;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_user);

        // The default member type, sent as the seventh ATRegister argument.
        _the_member_type = "idiwths";
        db = new DatabaseNew(this);

        loadViews();

        // The node list is fetched only when the local table is empty.
        if (!db.areNodesFilled()) {
            GET getnodes = new GET(this, 0, R.style.spots_dialog, getString(R.string.spots_get_stations), true, true);
            // The callback hands the raw response text to storeNodes.
            getnodes.gListener = (code, result) -> storeNodes(result);
            getnodes.execute(MainActivity.MAIN_URL + "&c=m.data&op=getDiktyo");
        }

    }

    /**
     * Finds the form views and sets up the terms link, toolbar and station picker.
     */
    private void loadViews() {
        layout = findViewById(R.id.layout);

        // Terms view
        findViewById(R.id.textView85).setVisibility(View.GONE);
        termsCheckbox = findViewById(R.id.terms_checkbox);
        termsLink = findViewById(R.id.terms_link);
        termsLink.setOnClickListener(v -> {
            Intent i = new Intent(RegisterUser.this, ShowRegistrationTerms.class);
            startActivity(i);
        });

        fatherNameET = findViewById(R.id.fathername_et);
        identityET = findViewById(R.id.identity_et);
        phoneET = findViewById(R.id.phone_et);
        nearestStationET = findViewById(R.id.nearest_);

        nameET = findViewById(R.id.name_et);
        lastnameET = findViewById(R.id.lastname_et);
        mailET = findViewById(R.id.mail_et);
        mobileET = findViewById(R.id.mobile_et);
        passET1 = findViewById(R.id.password_et1);
        passET2 = findViewById(R.id.password_et2);
        newsLetter = findViewById(R.id.newsletter);
        newsLetter.setChecked(false);
        submit_btn = findViewById(R.id.submit_registration_btn);
        submit_btn.setOnClickListener(this);
        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.register_new_user));
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(R.string.register_new_user);
        // The title text is blanked here because the custom toolbar_title view shows the title
        // instead.
        toolbar.setTitle("");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tapping the station field opens the picker rather than the keyboard path; which 1
        // selects the node list.
        nearestStationET.setOnClickListener((v) -> showTheDialog(1));
    }

    /**
     * Parses the fetched node list into MainActivity.depNodes and writes it to the database when
     * needed.
     */
    private void storeNodes(String result) {
        try {
            JSONObject o = new JSONObject(result);
            MainActivity.depNodes = ParseJSON.getNodes(o);
            // Rewrites the table when it is empty or when Utils.DB_UPDATED is false, then sets the
            // flag so later fetches skip the rewrite while the table holds data.
            if (!db.areNodesFilled() || !Utils.DB_UPDATED) {
                db.fillNodes(MainActivity.depNodes);
                Utils.DB_UPDATED = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed response leaves the table as it was and shows a connection-failure
            // dialog.
            Utils.showDismissDialog(RegisterUser.this, getString(R.string.failed_connect), getString(R.string.no_nodes));
        }
    }


    //================================================================================
    // Override Methods
    //================================================================================

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The order of checks sets which single toast the user sees: empty fields, then password
        // mismatch, then unaccepted terms.
        if (v.getId() == submit_btn.getId()) {
            if (areFormsFilled()) {
                if (passwordsMatch()) {

                    if (termsCheckbox.isChecked()) {
                        _name = nameET.getText().toString();
                        _last_name = lastnameET.getText().toString();
                        _mail = mailET.getText().toString();
                        _mobile = mobileET.getText().toString();
                        _pass1 = passET1.getText().toString();
                        _pass2 = passET2.getText().toString();
                        _father_name = fatherNameET.getText().toString();
                        _identity = identityET.getText().toString();
                        _phone = phoneET.getText().toString();
                        _nearest_station = nearestStationET.getText().toString();
                        // The newsletter choice is sent as the string 1 or 0.
                        _newsletter = newsLetter.isChecked() ? "1" : "0";

                        ATRegister atr = new ATRegister(this, 0, true);
                        atr.registerCallback = result -> {
                        };

                        // param list
                        String firstName = nameET.getText().toString(),
                                lastname = lastnameET.getText().toString(),
                                mail = mailET.getText().toString(),
                                mobile = mobileET.getText().toString(),
                                password1 = passET1.getText().toString(),
                                password2 = passET2.getText().toString(),
                                fathersname = fatherNameET.getText().toString(),
                                idCardNr = identityET.getText().toString(),
                                phone = phoneET.getText().toString(),
                                station_srlname = Utils.getShortStationName(RegisterUser.this,nearestStationET.getText().toString()),
                                newsletter = newsLetter.isChecked() ? "1" : "0";


                        // The arguments are positional: name, last name, mail, mobile, both
                        // passwords, member type, father's name, ID number, phone, station short
                        // name, newsletter flag.
                        atr.execute(firstName, lastname, mail, mobile, password1, password2, _the_member_type, fathersname, idCardNr, phone, station_srlname, newsletter);
                    } else {
                        Utils.showToast(RegisterUser.this, getString(R.string.registration_terms_not_accepted));
                    }

                } else {
                    Utils.showToast(RegisterUser.this, getString(R.string.password_mismatch));
                }
            } else {
                Utils.showToast(RegisterUser.this, getString(R.string.fill_required_fields));
            }
        }
    }



    //================================================================================
    // Utility Methods
    //================================================================================

    private boolean areFormsFilled() {
        // Father's name, ID number and phone are optional. A field holding only spaces counts as
        // filled, because nothing is trimmed.
        return !nameET.getText().toString().equals("")
                && !lastnameET.getText().toString().equals("")
                && !mailET.getText().toString().equals("")
                && !mobileET.getText().toString().equals("")
                && !_the_member_type.isEmpty()
                && !nearestStationET.getText().toString().isEmpty()
                && !passET1.getText().toString().equals("")
                && !passET2.getText().toString().equals("")
                ;
    }

    /**
     * Exact, case-sensitive comparison of the two password fields.
     */
    private boolean passwordsMatch() {
        return passET1.getText().toString().equals(passET2.getText().toString());
    }

    private void showTheDialog(final int which) {
        // The first entry starts preselected in the dialog.
        int selected = 0;
        final ArrayList<TheNodes> thenodes = db.getAllActiveNodes();
        if (which == 0) {
            items = new CharSequence[]{
                    "Επιβάτης",
                    "Μεταπωλητής Εισιτηρίων"
            };

        } else if (which == 1) {
            // One label per active node, in the same order as thenodes. A Greek locale uses
            // label_el; any other language uses label_en.
            items = new CharSequence[thenodes.size()];
            for (int i = 0; i < thenodes.size(); i++) {
                if (Locale.getDefault().getLanguage().equals("el")) {
                    items[i] = thenodes.get(i).getLabel_el();
                } else {
                    items[i] = thenodes.get(i).getLabel_en();
                }
            }

        }


        View header_el = LayoutInflater.from(RegisterUser.this).inflate(R.layout.dialog_header, null);
        ((TextView) header_el.findViewById(R.id.tv)).setText(getString(R.string.station_small));
        new AlertDialog.Builder(RegisterUser.this)
                .setCustomTitle(header_el)
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (which == 0) {
                            _the_member_type = item == 0 ? "idiwths" : "praktoras";
                        } else if (which == 1) {
                            // Stores the display label; onClick turns it into the short name at
                            // submission.
                            nearestStationET.setText(items[item].toString());
                        }
                        // Choosing an item closes the dialog at once, so no confirm button is
                        // needed.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void generateRandomBackground() {
        Random r = new Random();
        int number = r.nextInt(5);

        int[] id = {R.drawable.login1, R.drawable.login2, R.drawable.login3, R.drawable.login4, R.drawable.login5};

        Drawable dd = ContextCompat.getDrawable(this,id[number]);
        layout.setBackground(dd);
    }


}
