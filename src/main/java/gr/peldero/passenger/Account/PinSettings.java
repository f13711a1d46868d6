/*
 * Activity screen where the user sets or changes a quick PIN and chooses how often credentials
 * must be re-entered. The PIN is typed into a hidden EditText while four image boxes show how many
 * characters were entered, and the confirm button walks through two steps: first entry, then a
 * matching confirmation. On the second press the confirmed PIN is encrypted and stored through
 * StoreCredentials, and a default re-entry period is written if none exists. The radio buttons and
 * setChecked share the "timePeriod" and "currentTimeMillis" keys in the default SharedPreferences,
 * while quickPIN and confirmedQuickPIN carry the typed values from the text watchers to the
 * confirm button.
 */
package gr.peldero.passenger.Account;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import gr.peldero.passenger.LoginScreen;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.util.ArrayList;

public class PinSettings extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Read once in onCreate; decides the initial layout and whether the success message says the
     * PIN was changed or set.
     */
    Boolean hasDefinedPIN;

    /**
     * Comes from the launching intent; besides choosing the exit animation it also decides whether
     * the login email and password are stored together with the PIN.
     */
    private boolean animateTransition;

    TextView lbl_PIN;
    Button confirmPIN;

    LinearLayout pinLayout;
    EditText pinText;
    ImageView pin1, pin2, pin3, pin4;
    LinearLayout confirmLayout;
    EditText pinConfirmText;
    ImageView pinConfirm1, pinConfirm2, pinConfirm3, pinConfirm4;

    /**
     * Captured by the first-entry watcher once the text reaches Utils.PIN_LENGTH and compared with
     * confirmedQuickPIN, which is the value that actually gets encrypted and stored.
     */
    String quickPIN;
    String confirmedQuickPIN;

    private RadioButton reEnterCredentialsWeek;
    private RadioButton reEnterCredentialsMonth;
    private RadioButton reEnterCredentialsNever;

    /**
     * The boxes only display progress, so tapping any of the eight focuses whichever hidden
     * EditText belongs to the layout that is currently visible.
     */
    View.OnClickListener activateText = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (pinLayout.getVisibility() == View.VISIBLE) {
                Utils.setFocus(PinSettings.this, pinText, true);
            } else {
                Utils.setFocus(PinSettings.this, pinConfirmText, true);
            }
        }
    };

    /**
     * The three buttons are kept mutually exclusive by hand: checking one unchecks the other two,
     * and every click rewrites both preference keys.
     */
    private View.OnClickListener onRadioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean checked = ((RadioButton) v).isChecked();

            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // The current time is saved alongside the chosen period, so each click restarts the
            // stored timestamp even when the same option is picked again.
            long currentTimeMillis = System.currentTimeMillis();
            // WEEK is the fallback if the clicked button turns out unchecked or its id matches no
            // case.
            int timePeriod = Utils.TimePeriod.WEEK.getValue();
            switch(v.getId()) {
                case R.id.re_enter_credentials_week:
                    if (checked) {
                        reEnterCredentialsMonth.setChecked(false);
                        reEnterCredentialsNever.setChecked(false);
                        timePeriod = Utils.TimePeriod.WEEK.getValue();
                    }
                    break;
                case R.id.re_enter_credentials_month:
                    if (checked) {
                        reEnterCredentialsWeek.setChecked(false);
                        reEnterCredentialsNever.setChecked(false);
                        timePeriod = Utils.TimePeriod.MONTH.getValue();
                    }
                    break;
                case R.id.re_enter_credentials_never:
                    if (checked) {
                        reEnterCredentialsWeek.setChecked(false);
                        reEnterCredentialsMonth.setChecked(false);
                        timePeriod = Utils.TimePeriod.NEVER.getValue();
                    }
                    break;
            }
            editor.putLong("currentTimeMillis", currentTimeMillis);
            editor.putInt("timePeriod", timePeriod);
            // commit writes synchronously, so setChecked sees the new value on the next onCreate.
            editor.commit();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_settings);

        toolbar = findViewById(R.id.toolbar);
        TextView toolbar_txt = toolbar.findViewById(R.id.toolbar_title);
        toolbar_txt.setText(getString(R.string.pin_preferences_header));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        animateTransition = getIntent().getBooleanExtra("animateTransition", false);
        lbl_PIN = findViewById(R.id.lbl_PIN);
        confirmPIN = findViewById(R.id.confirmPIN);
        pinLayout = findViewById(R.id.pin_layout);
        pinText = findViewById(R.id.pin_hidden_edittext);
        pin1 = findViewById(R.id.pin1);
        pin2 = findViewById(R.id.pin2);
        pin3 = findViewById(R.id.pin3);
        pin4 = findViewById(R.id.pin4);
        confirmLayout = findViewById(R.id.pinConfirm_layout);
        pinConfirmText = findViewById(R.id.pinConfirm_hidden_edittext);
        pinConfirm1 = findViewById(R.id.pinConfirm1);
        pinConfirm2 = findViewById(R.id.pinConfirm2);
        pinConfirm3 = findViewById(R.id.pinConfirm3);
        pinConfirm4 = findViewById(R.id.pinConfirm4);

        pin1.setOnClickListener(activateText);
        pin2.setOnClickListener(activateText);
        pin3.setOnClickListener(activateText);
        pin4.setOnClickListener(activateText);
        pinConfirm1.setOnClickListener(activateText);
        pinConfirm2.setOnClickListener(activateText);
        pinConfirm3.setOnClickListener(activateText);
        pinConfirm4.setOnClickListener(activateText);

        reEnterCredentialsWeek = findViewById(R.id.re_enter_credentials_week);
        reEnterCredentialsMonth = findViewById(R.id.re_enter_credentials_month);
        reEnterCredentialsNever = findViewById(R.id.re_enter_credentials_never);
        reEnterCredentialsWeek.setOnClickListener(onRadioListener);
        reEnterCredentialsMonth.setOnClickListener(onRadioListener);
        reEnterCredentialsNever.setOnClickListener(onRadioListener);

        // When no PIN is stored, the first-entry layout and label are shown and focus goes to the
        // hidden field; otherwise the visibilities are left as the layout resource defines them.
        hasDefinedPIN = StoreCredentials.hasPIN(this);
        if (!hasDefinedPIN) {
            Utils.setFocus(PinSettings.this, pinText, false);

            pinLayout.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.GONE);
            confirmPIN.setVisibility(View.VISIBLE);
            lbl_PIN.setVisibility(View.VISIBLE);
        }

        // Must run after the radio button fields are assigned, since it sets their checked state
        // from the saved period.
        setChecked();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The button stays disabled until a full-length PIN is typed in the current step.
        confirmPIN.setEnabled(false);
        // Two-phase handler: while the first-entry layout is visible a press moves to the
        // confirmation step; otherwise it saves. In the confirmation step the button is enabled
        // only by the confirm watcher after a match.
        confirmPIN.setOnClickListener(view -> {
            if (pinLayout.getVisibility() == View.VISIBLE) {
                confirmPIN.setEnabled(false);
                confirmPIN.setText(getString(R.string.save_pin));
                pinLayout.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.VISIBLE);
                Utils.hideSoftKeyboard(PinSettings.this, pinText);
                Utils.setFocus(PinSettings.this, pinConfirmText, true);
            } else {
                // Hide keyboard
                Utils.hideSoftKeyboard(PinSettings.this, pinConfirmText);

                // confirmedQuickPIN equals quickPIN here, because the button can only be enabled
                // in this step after the two matched.
                StoreCredentials.storePIN(PinSettings.this,
                        StoreCredentials.encrypt(getApplicationContext(), confirmedQuickPIN));

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // A default is written only if the user never picked a period, so an earlier radio
                // choice is kept; for a first PIN with no choice, WEEK is saved with the current
                // time.
                if (!prefs.contains("timePeriod")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    long currentTimeMillis = System.currentTimeMillis();
                    editor.putLong("currentTimeMillis", currentTimeMillis);
                    editor.putInt("timePeriod", Utils.TimePeriod.WEEK.getValue());
                    editor.commit();
                }

                if (animateTransition) {
                    // Only when the screen was opened with the animateTransition extra are the
                    // login credentials saved as well.
                    storeCredentials();
                }

                // Notify user
                Utils.showSnackbar(PinSettings.this, getString(hasDefinedPIN ? R.string.changed_pin : R.string.set_pin));

                // Reset Layouts
                Utils.resetPIN(pinText, R.drawable.pin_shape, pinLayout);
                // After saving, both fields are cleared and the flow returns to the first step so
                // the PIN can be changed again.
                Utils.resetPIN(pinConfirmText, R.drawable.pin_shape, confirmLayout);

                confirmPIN.setEnabled(false);
                confirmPIN.setText(getString(R.string.confirm_pin));
                pinLayout.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.GONE);
            }
        });

        pinText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Once the length reaches Utils.PIN_LENGTH the text is kept as the first entry and
                // the button unlocks.
                if (charSequence.length() == Utils.PIN_LENGTH) {
                    quickPIN = pinText.getText().toString();
                    confirmPIN.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A length of n highlights box n and resets box n+1, so deleting also moves the
                // highlight back; for example going from 3 characters to 2 resets pin3 and
                // highlights pin2, and an empty field resets pin1.
                switch(editable.length()) {
                    case 1:
                        Utils.setDefaultPinBackground(pin2, R.drawable.pin_shape);
                        Utils.setFocusedPinBackground(pin1, R.drawable.pin_shape_selected);
                        break;
                    case 2:
                        Utils.setDefaultPinBackground(pin3, R.drawable.pin_shape);
                        Utils.setFocusedPinBackground(pin2, R.drawable.pin_shape_selected);
                        break;
                    case 3:
                        Utils.setDefaultPinBackground(pin4, R.drawable.pin_shape);
                        Utils.setFocusedPinBackground(pin3, R.drawable.pin_shape_selected);
                        break;
                    case 4:
                        Utils.setFocusedPinBackground(pin4, R.drawable.pin_shape_selected);
                        break;
                    default:
                        Utils.setDefaultPinBackground(pin1, R.drawable.pin_shape);
                }
            }
        });

        pinConfirmText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Comparison waits until the confirmation has full length.
                if (charSequence.length() < Utils.PIN_LENGTH) {
                    return;
                }

                confirmedQuickPIN = pinConfirmText.getText().toString();

                // A mismatch shows a message and keeps the button disabled; for example a first
                // entry of 1234 and a confirmation of 1243 blocks saving until the confirmation is
                // edited to match.
                if (!confirmedQuickPIN.equals(quickPIN)) {
                    Utils.showSnackbar(PinSettings.this, getString(R.string.no_match_pin));
                    confirmPIN.setEnabled(false);
                } else {
                    confirmPIN.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same box-highlighting scheme as the first entry, applied to the confirmation
                // boxes.
                switch(editable.length()) {
                    case 1:
                        Utils.setDefaultPinBackground(pinConfirm2, R.drawable.pin_shape);
                        Utils.setFocusedPinBackground(pinConfirm1, R.drawable.pin_shape_selected);
                        break;
                    case 2:
                        Utils.setDefaultPinBackground(pinConfirm3, R.drawable.pin_shape);
                        Utils.setFocusedPinBackground(pinConfirm2, R.drawable.pin_shape_selected);
                        break;
                    case 3:
                        Utils.setDefaultPinBackground(pinConfirm4, R.drawable.pin_shape);
                        Utils.setFocusedPinBackground(pinConfirm3, R.drawable.pin_shape_selected);
                        break;
                    case 4:
                        Utils.setFocusedPinBackground(pinConfirm4, R.drawable.pin_shape_selected);
                        break;
                    default:
                        Utils.setDefaultPinBackground(pinConfirm1, R.drawable.pin_shape);
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow goes through onBackPressed so that the custom exit animation
            // also applies there.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (animateTransition) {
            // Called after super.onBackPressed has started finishing the activity, so the override
            // replaces that finish transition.
            overridePendingTransition(R.anim.enter_start, R.anim.exit_end);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Hide keyboard
        Utils.hideSoftKeyboard(getApplicationContext(), pinText);
        // Both fields are hidden since either one may own the keyboard, depending on the current
        // step.
        Utils.hideSoftKeyboard(getApplicationContext(), pinConfirmText);
        // Also keeps the keyboard hidden when the window regains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Mirrors the saved period onto the radio buttons: a missing key means WEEK, and any value
     * that is neither WEEK nor MONTH checks Never.
     */
    private void setChecked() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int timePeriod =
                prefs.getInt("timePeriod", Utils.TimePeriod.WEEK.getValue());

        if (timePeriod == Utils.TimePeriod.WEEK.getValue()) {
            reEnterCredentialsWeek.setChecked(true);
            reEnterCredentialsMonth.setChecked(false);
            reEnterCredentialsNever.setChecked(false);
        } else if (timePeriod == Utils.TimePeriod.MONTH.getValue()) {
            reEnterCredentialsWeek.setChecked(false);
            reEnterCredentialsMonth.setChecked(true);
            reEnterCredentialsNever.setChecked(false);
        } else {
            reEnterCredentialsWeek.setChecked(false);
            reEnterCredentialsMonth.setChecked(false);
            reEnterCredentialsNever.setChecked(true);
        }
    }


    /**
     * Runs only when no credentials are stored yet, and takes the email and password from static
     * fields of LoginScreen.
     */
    private void storeCredentials() {
        // Store the current credentials if none are stored yet
        if (!StoreCredentials.hasCredentials(PinSettings.this)) {
            ArrayList<String> arrayList = new ArrayList<String>();
            String mail = LoginScreen.the_mail;
            String password = LoginScreen.the_password;
            // On API 23 and later a key is generated first, and the password encryption returns a
            // list of strings that is appended after the email; a null result leaves only the
            // email in the list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StoreCredentials.generateKey();
                arrayList.add(mail);
                ArrayList<String> ciphers = StoreCredentials.encrypt(password);
                if (ciphers != null) {
                    arrayList.addAll(ciphers);
                }
            } else {
                // Older versions use the context-based encrypt, which yields a single string
                // stored after the email.
                arrayList.add(mail);
                arrayList.add(StoreCredentials.encrypt(getApplicationContext(), password));
            }
            // The list is saved as one JSON array, with the email first and the encrypted password
            // parts after it.
            StoreCredentials.storeCredentials(PinSettings.this, new Gson().toJson(arrayList));
        }
    }
}
