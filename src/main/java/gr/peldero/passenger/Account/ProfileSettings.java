/*
 * A settings screen with three switches (trip-to-calendar, PIN login, fingerprint login) and a
 * button that opens PinSettings. onCreate sets up the calendar switch and the PIN button. Each
 * onResume rebuilds the credential list, matches the PIN switch to StoreCredentials.hasPIN and
 * attaches the PIN and fingerprint listeners. Two flags mark an uncheck made by the code itself,
 * so only an uncheck by the user opens a confirmation dialog. Stored credentials are removed only
 * when the other login method is off too.
 */
package gr.peldero.passenger.Account;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import gr.peldero.passenger.LoginScreen;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.util.ArrayList;

public class ProfileSettings extends AppCompatActivity {

    /**
     * Read from the launching intent; when true, leaving with back plays the enter_start/exit_end
     * animation pair.
     */
    private boolean animateTransition;
    Switch calendarCheckbox, fingerCheckBox, pinCheckBox;
    Button pinPreferences, editProfile;

    SharedPreferences prefs;
    Toolbar toolbar;
    String username = "", password = "";
    /**
     * Read again from StoreCredentials.hasPIN in onCreate and in each onResume, and cleared when
     * the user confirms disabling the PIN. The PIN listener uses it to choose between opening
     * PinSettings and re-saving credentials.
     */
    Boolean hasDefinedPIN;
    /**
     * Set just before the code unchecks a switch, so the listener that then fires takes the quiet
     * branch instead of asking for confirmation. Each listener sets its flag back to false at its
     * end.
     */
    private boolean fingerprintDisabledImplicitly, pinDisabledImplicitly;
    /**
     * The username first, then the encrypted password part or parts. Rebuilt on every onResume and
     * written as JSON whenever PIN or fingerprint login is switched on.
     */
    ArrayList<String> temp_credentials;
    Gson gson;

    private static final int REQUEST_CODE_ENABLE = 11;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);

        toolbar = findViewById(R.id.toolbar);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(R.string.title_activity_profile_settings);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        animateTransition = getIntent().getBooleanExtra("animateTransition", false);
        fingerCheckBox = findViewById(R.id.fingerprint_checkbox);
        pinCheckBox = findViewById(R.id.pin_checkbox);
        calendarCheckbox = findViewById(R.id.calendar_checkbox);
        pinPreferences = findViewById(R.id.pin_preferences);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // open activity for set / delete /change PIN code
        pinPreferences.setOnClickListener(v -> openPINActivity());

        // check whether a PIN is stored on the system
        hasDefinedPIN = StoreCredentials.hasPIN(ProfileSettings.this);
        // onResume repeats this check, so the switch state set here only lasts until the screen
        // resumes.
        if (hasDefinedPIN) {
            pinPreferences.setEnabled(true);
            pinCheckBox.setChecked(true);
        }
        // Unset preference means the switch starts off.
        calendarCheckbox.setChecked(prefs.getBoolean("addTripToCalendar", false));
        // Event listener (Add trip to calendar)
        calendarCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = prefs.edit();
            if (!isChecked) {
                editor.putBoolean("addTripToCalendar", false);
            } else {
                // if API >= 23, first ask for permission before proceeding
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23+ the preference is not written here.
                    // checkReadWriteCalendarPermission writes it when both permissions are already
                    // held; otherwise onRequestPermissionsResult writes it once they are granted.
                    checkReadWriteCalendarPermission();
                } else {
                    editor.putBoolean("addTripToCalendar", true);
                }
            }
            // Runs on every toggle; on the permission path the editor has no changes to commit.
            editor.commit();

        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // get saved username and password
        if (StoreCredentials.hasCredentials(this)) {
            // Credentials saved by an earlier session are reused as they are.
            temp_credentials = StoreCredentials.getCredentials(this);
        } else {
            // With nothing stored, the values from the login screen's static fields are encrypted
            // into a fresh list.
            username = LoginScreen.the_mail;
            password = LoginScreen.the_password;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23+ encrypt returns a list of parts that is appended after the username;
                // if it returns null, the list holds only the username.
                StoreCredentials.generateKey();
                temp_credentials = new ArrayList<String>();
                temp_credentials.add(username);
                ArrayList<String> ciphers;
                if ((ciphers = StoreCredentials.encrypt(password)) != null)
                    temp_credentials.addAll(ciphers);
            } else {
                temp_credentials = new ArrayList<String>();
                temp_credentials.add(username);
                // Below API 23 the password is encrypted with the context into a single string.
                temp_credentials.add(StoreCredentials.encrypt(getApplicationContext(), password));
            }
        }

        // Read again on each resume, so coming back from PinSettings shows whether a PIN now
        // exists.
        hasDefinedPIN = StoreCredentials.hasPIN(getApplicationContext());
        // The listener attached by an earlier onResume is still on the switch, so
        // setChecked(false) below can fire it; with this flag set it takes the quiet branch. On
        // the first resume no listener exists yet, and the flag stays true until the first toggle.
        if (!hasDefinedPIN)
            pinDisabledImplicitly = true;
        pinCheckBox.setChecked(hasDefinedPIN);
        pinPreferences.setEnabled(hasDefinedPIN);

        // Whenever a PIN exists, the stored credentials are overwritten with the current list.
        if (hasDefinedPIN)
            // update current stored credentials
            StoreCredentials.storeCredentials(ProfileSettings.this, new Gson().toJson(temp_credentials));

        // show or hide button to set/delete PIN according user's configuration
        pinCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // The switch stays checked while PinSettings is open. If the user returns without
                // setting a PIN, the next onResume unchecks it, and the quiet branch runs.
                if (!hasDefinedPIN) {
                    // if there is no PIN set the open set PIN activity
                    openPINActivity();

                } else {
                    // if PIN is set then Enable / Disable button to set / delete / change PIN code
                    pinPreferences.setEnabled(true);
                    StoreCredentials.storeCredentials(ProfileSettings.this, new Gson().toJson(temp_credentials));
                }
            } else {
                // The user unchecked a PIN that already exists, so the change waits for the
                // dialog's answer.
                if (!pinDisabledImplicitly) {
                    // user already defined PIN on the 1st place so inform he that PIN will be disabled
                    showPinConfirmationMessage(ProfileSettings.this,
                            R.string.login_pin_confirm_disable_header,
                            R.string.login_pin_confirm_disable);
                } else {
                    // No previously defined PIN (so no confirmation message needed), remove any stored credential from the system
                    StoreCredentials.deletePIN(ProfileSettings.this);

                    if (prefs == null)
                        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    // Credentials are kept while fingerprint login is on; an unset preference
                    // counts as on.
                    if (!prefs.getBoolean("hasFingerprintLogin", true))
                        StoreCredentials.deleteCredentials(ProfileSettings.this);

                    SharedPreferences.Editor editor = prefs.edit();
                    // The two timing keys are cleared together with the PIN.
                    editor.remove("currentTimeMillis");
                    editor.remove("timePeriod");
                    editor.commit();

                    hasDefinedPIN = false;
                    pinPreferences.setEnabled(false);
                }
            }

            // Reset after each callback, so the next uncheck by the user asks for confirmation.
            pinDisabledImplicitly = false;
        });

        final FingerprintUtils fu = new FingerprintUtils(this);
        // Below API 23 fingerprint login can't be used, so the switch stays disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // if cannot support fingerprint login
            fingerCheckBox.setEnabled(false);
        } else {
            final FingerprintUtils.Fingerprint fingerprint = fu.checkFinger();
            // Only these two results disable the switch; NOT_CONFIGURED and the remaining results
            // leave it usable.
            if (fingerprint == FingerprintUtils.Fingerprint.NOT_SUPPORTED || fingerprint == FingerprintUtils.Fingerprint.NOT_ENABLED)
                fingerCheckBox.setEnabled(false);
            else {

                if (prefs == null)
                    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // Shown unchecked, with the flag set so the change is not treated as a user
                // action.
                if (fingerprint == FingerprintUtils.Fingerprint.NOT_CONFIGURED) {
                    fingerprintDisabledImplicitly = true;
                    fingerCheckBox.setChecked(false);
                } else {
                    // Fingerprint login counts as on until the preference is written false.
                    boolean hasFingerprintLogin = prefs.getBoolean("hasFingerprintLogin", true);
                    if (!hasFingerprintLogin) {
                        fingerprintDisabledImplicitly = true;
                    }
                    fingerCheckBox.setChecked(hasFingerprintLogin);
                }

                gson = new Gson();

                fingerCheckBox.setVisibility(View.VISIBLE);

                fingerCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    if (prefs == null)
                        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    SharedPreferences.Editor editor = prefs.edit();
                    if (isChecked) {
                        // if fingerprint is not yet configured then user should configure it first before using it!
                        if (fingerprint == FingerprintUtils.Fingerprint.NOT_CONFIGURED) {
                            // setChecked(false) below fires this same listener again at once with
                            // the flag set. That inner call takes the quiet branch: it writes the
                            // preference false and deletes credentials if no PIN exists. Both
                            // calls then reset the flag.
                            Utils.showInformativeMessage(ProfileSettings.this,R.string.fingerprint_not_configured_header,R.string.fingerprint_not_configured);
                            fingerprintDisabledImplicitly = true;
                            fingerCheckBox.setChecked(false);
                        } else {
                            // Credentials are saved before the preference, so the stored list
                            // matches the current login.
                            StoreCredentials.storeCredentials(ProfileSettings.this, gson.toJson(temp_credentials));
                            editor.putBoolean("hasFingerprintLogin", true);
                            editor.commit();
                        }
                    } else if (!fingerprintDisabledImplicitly) {
                        // user already set fingerprint on the 1st place so inform he that fingerprint will be disabled
                        showFingerprintConfirmationMessage(ProfileSettings.this,
                                R.string.login_fingerprint_confirm_disable_header,
                                R.string.login_fingerprint_confirm_disable);
                    } else {
                        // No previously defined fingerprint (so no confirmation message needed), remove any stored credential from the system
                        if (!StoreCredentials.hasPIN(getApplicationContext()))
                            StoreCredentials.deleteCredentials(ProfileSettings.this);

                        editor.putBoolean("hasFingerprintLogin", false);
                        editor.commit();
                    }

                    fingerprintDisabledImplicitly = false;

                });
            }
        }

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Runs after super so the custom animation replaces the default one.
        if (animateTransition) {
            overridePendingTransition(R.anim.enter_start, R.anim.exit_end);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back, including the animation.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array counts as a denial.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // permission granted
            if (requestCode == Utils.PERMISSION_READ_WRITE_CALENDAR) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("addTripToCalendar", true);
                editor.commit();
            }
        } else {
            // if permission not granted

            if (requestCode == Utils.PERMISSION_READ_WRITE_CALENDAR) {
                // Unchecking fires the calendar listener with false, which writes the preference
                // false.
                calendarCheckbox.setChecked(false);
            }
        }
    }

    public void checkReadWriteCalendarPermission() {
        // If either permission is missing, both are requested together.
        if ((ActivityCompat.checkSelfPermission(ProfileSettings.this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(ProfileSettings.this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(ProfileSettings.this,
                    new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                    Utils.PERMISSION_READ_WRITE_CALENDAR);
        } else {
            // if permission already granted
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("addTripToCalendar", true);
            editor.commit();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openPINActivity() {

        Intent intent = new Intent(ProfileSettings.this, PinSettings.class);
        // PinSettings is opened without the custom transition.
        intent.putExtra("animateTransition", false);
        startActivity(intent);

    }

    // =============================================================================================

    private void showFingerprintConfirmationMessage(final Context ctx, int header, int msg) {
        // Yes: the fingerprint preference is turned off, and credentials are deleted only when no
        // PIN exists. No: setChecked(true) fires the fingerprint listener again, which saves the
        // credentials and writes the preference true.
        AlertDialog ad = new AlertDialog.Builder(ctx)
                .setPositiveButton(R.string.yes, (dialog, which) -> {

                    // delete credentials from the system, as user doesn't allow to retrieve them according fingerprint
                    if (!StoreCredentials.hasPIN(getApplicationContext()))
                        StoreCredentials.deleteCredentials(ProfileSettings.this);

                    // This local copy hides the field of the same name.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("hasFingerprintLogin", false);
                    editor.commit();

                    dialog.dismiss();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    // check again the checkbox
                    fingerCheckBox.setChecked(true);
                    dialog.dismiss();
                })
                .create();
        View header_el = LayoutInflater.from(ctx).inflate(R.layout.dialog_header, null);
        ((TextView) header_el.findViewById(R.id.tv)).setText(ctx.getString(header));
        // A custom title view replaces the default dialog title.
        ad.setCustomTitle(header_el);
        ad.setMessage(ctx.getString(msg));
        // The animation style is set on the window before show, so it applies from the first
        // frame.
        ad.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        // Not cancelable, so one of the two buttons always settles the switch and its stored
        // state.
        ad.setCancelable(false);
        ad.show();
    }

    private void showPinConfirmationMessage(Context ctx, int header, int msg) {
        AlertDialog ad = new AlertDialog.Builder(ctx)
                .setPositiveButton(R.string.yes, (dialog, which) -> {

                    // delete credentials from the system, as user doesn't allow to retrieve them according PIN
                    StoreCredentials.deletePIN(ProfileSettings.this);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    // Same rule as the quiet branch: credentials are kept while fingerprint login
                    // is on or unset.
                    if (!prefs.getBoolean("hasFingerprintLogin", true)) {
                        StoreCredentials.deleteCredentials(ProfileSettings.this);
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("currentTimeMillis");
                    editor.remove("timePeriod");
                    editor.commit();

                    // With the flag false, checking the switch again opens PinSettings rather than
                    // re-saving credentials.
                    hasDefinedPIN = false;
                    pinPreferences.setEnabled(false);

                    dialog.dismiss();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    // check again the checkbox
                    pinCheckBox.setChecked(true);
                    dialog.dismiss();
                })
                .create();
        View header_el = LayoutInflater.from(ctx).inflate(R.layout.dialog_header, null);
        ((TextView) header_el.findViewById(R.id.tv)).setText(ctx.getString(header));
        ad.setCustomTitle(header_el);
        ad.setMessage(ctx.getString(msg));
        ad.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        ad.setCancelable(false);
        ad.show();
    }


}
