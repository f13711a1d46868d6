/*
 * Runs the passenger app's sign-in screen, where the user logs in with a typed e-mail and
 * password, a stored PIN, or a fingerprint that unlocks stored credentials. onCreateView builds
 * the view, picks the credential layout or the PIN layout from a saved timestamp, and wires the
 * listeners. Every login path clears cookies, runs ATUserLogin and passes its result list to
 * parseLoginResponse, which on success calls login to swap in ShowUserFR. setupNoCredentialsLayout
 * and setupCredentialsLayout switch between the two layouts and share the pinDigits field and the
 * pinWatcher listener. Password reset goes through its own dialog and POST request.
 */
package gr.peldero.passenger.Account;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import gr.peldero.passenger.Asyncs.ATPost;
import gr.peldero.passenger.Asyncs.ATUserLogin;
import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.LoginScreen;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.OKHTTP.CookieJar;
import gr.peldero.passenger.POJOS.TheUser;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: login with credentials, PIN or fingerprint.
 */
public class RegisterLoginFR extends Fragment implements View.OnClickListener {

    /**
     * Views bound in onCreateView. mail_et and password_et feed the typed-credential login and
     * also drive colorLoginButton on every keystroke.
     */
    TextInputEditText mail_et, password_et;
    TextView register_btn, forgot_password, without_login;
    Button login_btn;
    private CheckBox remember_me;
    Toolbar toolbar;
    TextView toolbarTitle;
    /**
     * The four PIN indicator images and their container. The images are looked up only in
     * setupNoCredentialsLayout, so they stay null until the PIN layout has been set up at least
     * once.
     */
    private ImageView pinDigit1, pinDigit2, pinDigit3, pinDigit4;
    private LinearLayout pinDigits;
    /**
     * Invisible field that receives the PIN keystrokes; the digit images only mirror how many
     * characters it holds.
     */
    private EditText pinHiddenText;
    private ConstraintLayout layout;
    private SharedPreferences sharedPreferences;
    FingerprintUtils fingerUtils;
    ImageView fingerButton;
    /**
     * hasFingerprintLogin mirrors the saved preference, which defaults to true. reEnterCredentials
     * is set in onCreateView and read after a successful login to decide whether to refresh the
     * saved timestamp.
     */
    private boolean hasFingerprintLogin, reEnterCredentials;
    /**
     * Static and installed as the process-wide default CookieHandler, so each onCreateView
     * replaces the handler used by java.net connections.
     */
    public static CookieManager msCookieManager;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching and kept in the view field, because the layout setup methods
        // look their widgets up through it later.
        view = inflater.inflate(R.layout.login_screen, container, false);
        msCookieManager = new CookieManager(); //sets the default cookie handler
        CookieHandler.setDefault(msCookieManager);

        // Get the user's credentials
        StoreCredentials.getCredentials(getActivity());

        // Declare and instantiate the views
        without_login = view.findViewById(R.id.without_login);
        layout = view.findViewById(R.id.layout);
        forgot_password = view.findViewById(R.id.forgot_password);
        mail_et = view.findViewById(R.id.mail_et);
        password_et = view.findViewById(R.id.password_et);
        login_btn = view.findViewById(R.id.login_btn);
        fingerButton = view.findViewById(R.id.login_finger);
        register_btn = view.findViewById(R.id.register_btn);
        pinHiddenText = view.findViewById(R.id.pin_hidden_text);

        // Set the onClick listeners
        login_btn.setOnClickListener(this);
        register_btn.setOnClickListener(this);
        mail_et.setOnClickListener(this);
        register_btn.setOnClickListener(this);
        without_login.setOnClickListener(this);

        // Set the toolbar
        toolbar = getActivity().findViewById(R.id.toolbar);
        // The toolbar belongs to the host activity rather than this fragment's layout, so the
        // activity must already have inflated one with a toolbar_title child.
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.login));

        // Setup forgot password dialog
        forgot_password.setOnClickListener(view -> showResetDialog());

        // Initialize the shared preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Setup remember me checkbox
        remember_me = view.findViewById(R.id.remember_me);

        // Setup onCheckedChangeListener
        remember_me.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecking forgets the remembered address at once. Checking stores nothing here; the
            // address is saved only when a login response reaches parseLoginResponse.
            if(!isChecked) { //if not checked
                if(sharedPreferences.contains("remember_me")) {
                    sharedPreferences.edit().remove("remember_me").apply();
                }
            }
        });

        // Check to see if exists a previous mail to print on edit text
        if(sharedPreferences.contains("remember_me")) {
            // A remembered address prefills the field and re-ticks the box, so the next login
            // keeps saving it.
            String email = sharedPreferences.getString("remember_me", "");
            mail_et.setText(email);
            remember_me.setChecked(true);
        }

        // Check if user enabled fingerprint login during registration
        hasFingerprintLogin = sharedPreferences.getBoolean("hasFingerprintLogin", true);

        // The preference defaults to true, so the button shows unless the user turned fingerprint
        // login off. The capability checks below may still hide it.
        if(!hasFingerprintLogin)
            fingerButton.setVisibility(View.GONE);

        fingerUtils = new FingerprintUtils(getContext());

        // The platform fingerprint API starts at Android M, so below it the button is always
        // hidden. From M on it is hidden when checkFinger reports not supported, not configured or
        // not enabled.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fingerButton.setVisibility(View.GONE);
        } else {
            // Fingerprint security features exists?
            FingerprintUtils.Fingerprint fp = fingerUtils.checkFinger();

            if(fp == FingerprintUtils.Fingerprint.NOT_SUPPORTED
                    || fp == FingerprintUtils.Fingerprint.NOT_CONFIGURED
                    || fp == FingerprintUtils.Fingerprint.NOT_ENABLED)
                fingerButton.setVisibility(View.GONE);
        }

        // Does user login with PIN ?
        if(StoreCredentials.hasPIN(getContext())) {
            // Only users with a stored PIN can get the PIN layout. Otherwise the credential layout
            // from the XML stays as inflated.
            reEnterCredentials = false;

            // A missing timestamp defaults to now, so the first check measures zero elapsed time
            // and keeps the PIN layout.
            long currentTimeMillis = sharedPreferences
                    .getLong("currentTimeMillis", System.currentTimeMillis());
            // The period defaults to WEEK. A stored value matching neither WEEK nor MONTH leaves
            // reEnterCredentials false, so credentials are never asked for again.
            int timePeriod = sharedPreferences
                    .getInt("timePeriod", Utils.TimePeriod.WEEK.getValue());

            // 604800000 ms is 7 days (7 × 24 × 3600 × 1000). Example: a timestamp saved 8 days ago
            // gives about 691200000 ms, which is at least the limit, so the user must type
            // credentials again.
            if(timePeriod == Utils.TimePeriod.WEEK.getValue())
               reEnterCredentials =  System.currentTimeMillis() - currentTimeMillis >= 604800000L;

            // 2592000000 ms is 30 days. Both checks run, but only the one whose period matches can
            // assign.
            if(timePeriod == Utils.TimePeriod.MONTH.getValue())
                reEnterCredentials = System.currentTimeMillis() - currentTimeMillis >= 2592000000L;

            // When the period has expired the PIN layout is not built at all. The user sees the
            // normal credential fields plus a reminder dialog, and the next successful login
            // resets the timestamp.
            if(!reEnterCredentials) {
                setupNoCredentialsLayout(hasFingerprintLogin);
            } else {
                // Informative sub-header and message to be shown to user
                int[] messages = {R.string.re_enter_credentials_reminder_header,
                        R.string.re_enter_credentials_reminder};
                showInformativeMessage(messages[0], messages[1]); //informative dialog
            }
        }

        // Set a onClickListener on fingerButton
        fingerButton.setOnClickListener(view -> {
            // Is there permission to use fingerprint security features?
            if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT)
                    == PackageManager.PERMISSION_GRANTED) {
                // The dialog opens only when init returns true; a false result gives the user no
                // feedback here.
                if (fingerUtils.init()) // If fingerprint authentication could be initialized
                    showFingerprintDialog();
            } else {
                // Without the USE_FINGERPRINT permission the user gets a toast instead of the
                // dialog.
                Utils.showToast(getActivity(), getString(R.string.no_fingerprint_permission));
            }
        });

        // Needs layout, looked up above, to be non-null.
        generateRandomBackground();

        // Add password text listener
        password_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recolours on every change in either field, so the button tracks whether both
                // fields are filled.
                colorLoginButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Add mail text listener
        mail_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                colorLoginButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {
        // mail_et also sends its clicks here, but they match no branch and do nothing.
        int viewID = view.getId();

        if(viewID == login_btn.getId()) {
            // A false result stops the login before any field is checked.
            if (!Utils.checkInternetConnectivity(getActivity(),
                    getString(R.string.failed_connect), getString(R.string.no_network_connection)))
                return; //internet connection is unavailable do not proceed any further

            // Email is checked before password, so when both are empty only the no_email toast
            // appears.
            if (mail_et.getText().toString().isEmpty()) {
                Utils.showToast(getActivity(), getString(R.string.no_email));
                return;
            } else if (password_et.getText().toString().isEmpty()) {
                Utils.showToast(getActivity(), getString(R.string.no_password));
                return;
            }

            // Hide the keyboard
            hideKeyboard();

            // The typed credentials are also kept in LoginScreen's static fields, which the PIN
            // and fingerprint paths fill as well.
            LoginScreen.the_mail = mail_et.getText().toString();
            LoginScreen.the_password = password_et.getText().toString();

            // LoginScreen.context gets the application context only if no other code has set it
            // first.
            if(LoginScreen.context == null)
                LoginScreen.context = getActivity().getApplicationContext();

            // Cookies from any earlier session are dropped before the new login request; every
            // login path here does the same.
            CookieJar.clearCookies();

            // Asynchronous user login
            ATUserLogin userLogin = new ATUserLogin(getContext(), false, true); //create an instance
            // parseLoginResponse reads indices 0 to 2 of the list this task returns.
            userLogin.loginListener = this::parseLoginResponse; //set the onPerformListener
            userLogin.execute(LoginScreen.the_mail, LoginScreen.the_password); //execute the process
        } else if (viewID == register_btn.getId()) {
            startActivity(new Intent(getContext(), RegisterUser.class));
        } else if(viewID == without_login.getId()) {
            startActivity(new Intent(getContext(), MainActivity.class));
        }
    }

    /**
     * Hides the keyboard when the fragment is paused.
     */
    @Override
    public void onPause() {
        // Uses the hidden PIN field's window token, which belongs to this fragment's window
        // whichever layout is showing, so the keyboard hides in credential mode too.
        super.onPause();

        // Hide keyboard when app is inactive
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(pinHiddenText.getWindowToken(), 0);
        }
    }

    /**
     * Handles ATUserLogin's result list. An empty first element means the server was not reached.
     * Otherwise elements 1, 2 and 0 go to ParseLogin, which decides between success, wrong
     * credentials and an outdated app. Any exception, including an index out of range on a short
     * list, falls through to the same login_failed dialog as a failed connection.
     */
    private void parseLoginResponse(ArrayList<String> info) {
        try {
            if (info.get(0).isEmpty()) { // App was unable to contact the server
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setNegativeButton("OK", (dialog, which) -> dialog.dismiss()).create();
                View title = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_header, null); //dialog header
                ((TextView) title.findViewById(R.id.tv)).setText(getString(R.string.failed_connect)); //set dialog's title
                alertDialog.setCustomTitle(title); //set custom title view
                alertDialog.setMessage(getString(R.string.login_failed));
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations; //set the animation style
                // Not cancelable, so only the OK button closes it.
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                // The address is remembered whenever a response arrives, before it is known
                // whether the login succeeded.
                if (remember_me.isChecked() && !mail_et.getText().toString().equals("")) {
                    sharedPreferences.edit().putString("remember_me", mail_et.getText().toString()).apply();
                }

                // Parse the login
                ParseLogin pl = new ParseLogin(getActivity(), info.get(1), info.get(2), info.get(0));

                if (pl.isLoginSuccessfull()) {
                    // The clock restarts only when onCreateView found the period expired.
                    // Otherwise the saved timestamp is kept, so the period counts from the last
                    // renewal. Without a PIN this flag stays false and nothing is saved.
                    if (reEnterCredentials) {
                        // Set current time
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("currentTimeMillis", System.currentTimeMillis());
                        editor.apply();
                    }

                    login(pl.getUser());
                } else {
                    try {
                        // A rejected login with an up-to-date app is shown as a wrong credential
                        // pair. Otherwise the user is told to update the app.
                        if (pl.isAppToDate()) { // User was not identified correctly - wrong combination of credentials
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setNegativeButton("OK", (dialog, which) -> dialog.dismiss()).create();
                            View title = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_header, null); //dialog header
                            ((TextView) title.findViewById(R.id.tv)).setText(getString(R.string.failed_connect)); //set dialog's title
                            alertDialog.setCustomTitle(title); //set custom title view
                            alertDialog.setMessage(getString(R.string.wrong_username));
                            alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations; //set the animation style
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        } else { // App is not up to date
                            Utils.showUpdateDialog(getActivity(), getString(R.string.app_name), getString(R.string.server_connection_error)); //inform user about app update
                        }
                    } catch (Exception e) {
                        // Errors while building these failure dialogs are only logged, not shown.
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setNegativeButton("OK", (dialog, which) -> dialog.dismiss()).create();
            View title = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_header, null); //dialog header
            ((TextView) title.findViewById(R.id.tv)).setText(getString(R.string.failed_connect)); //set dialog's title
            alertDialog.setCustomTitle(title); //set custom title view
            alertDialog.setMessage(getString(R.string.login_failed));
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations; //set the animation style
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Hide the soft keyboard.
     */
    public void hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // With no focused view there is no window token to hide from, so nothing is done.
        View v = getActivity().getCurrentFocus();
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Stores the user in MainActivity's static field, shows the full name in the activity's
     * login_label and replaces frame_layout's content with ShowUserFR. If the transaction throws,
     * the user is told the login failed. OK then sends a logout request, and the static user is
     * cleared only when that request answers.
     */
    private void login(TheUser user) {
        MainActivity.user = user;

        ((TextView) getActivity().findViewById(R.id.login_label))
                .setText(MainActivity.user.getName().concat(" ").concat(MainActivity.user.getLast_name()));

        try {
            // The cast requires an AppCompatActivity host. A ClassCastException here is a
            // RuntimeException, so it lands in the catch block.
            FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Create a new instance
            ShowUserFR sh = new ShowUserFR();
            Bundle args = new Bundle();
            sh.setArguments(args); //attach the bundle to the fragment
            ft.replace(R.id.frame_layout, sh);
            // commit throws IllegalStateException if the activity's state has already been saved,
            // which is one way into the catch block below.
            ft.commit();
        } catch (RuntimeException e) {

            // Only the PIN layout makes pinDigits visible, so the typed PIN is cleared only when
            // that layout is showing.
            if (pinDigits.getVisibility() == View.VISIBLE) {
                Utils.resetPIN(pinHiddenText, R.drawable.pin_login_shape, pinDigits);
            }

            final AlertDialog alertDialog = new AlertDialog
                    .Builder(getActivity())
                    .setNegativeButton("OK", (dialog, which) -> {

                        // The logout request uses request code 0 and the shared wait-dialog style.
                        // Its response body is ignored apart from triggering the cleanup.
                        GET logout = new GET(getActivity(), 0,
                                R.style.spots_dialog, getString(R.string.spots_wait), true, true);
                        logout.gListener = (requestCode, response) -> {
                            // Clear cookies
                            CookieJar.clearCookies();
                            MainActivity.user = null;
                        };
                        // The controller and operation are passed as query parameters appended to
                        // MAIN_URL.
                        logout.execute(MainActivity.MAIN_URL + "&c=b.access&op=logout");

                        // The dialog closes right away, without waiting for the logout response.
                        dialog.dismiss();
                    }).create();
            View title = LayoutInflater
                    .from(getActivity())
                    .inflate(R.layout.dialog_header, null); //dialog header
            ((TextView) title.findViewById(R.id.tv))
                    .setText(getString(R.string.failed_connect)); //set dialog's title
            alertDialog.setCustomTitle(title); //set custom title view
            alertDialog.setMessage(getString(R.string.login_failed));
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Authenticate the user by using fingerprint sensor.
     */
    private void showFingerprintDialog() {
        // Dialog layout
        View layout = LayoutInflater
                .from(getContext())
                .inflate(R.layout.fingerprint_dialog, null);

        // The dialog
        final AlertDialog alertDialog = new AlertDialog
                .Builder(getContext())
                .create();

        // The callback is set before the dialog is shown and replaced on every call, so it always
        // updates the latest dialog's views.
        fingerUtils.fCallback = isSuccessful -> {
            if(isSuccessful) {
                ((TextView) layout.findViewById(R.id.finger_txt))
                        .setText(getString(R.string.finger_success));
                ((TextView) layout.findViewById(R.id.finger_txt))
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.finger_ok));
                layout.findViewById(R.id.finger_im)
                        .setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_ok));

                // The one-second delay keeps the success icon visible before the dialog closes and
                // login starts. The Handler posts to the thread that created it, here the main
                // thread.
                new Handler().postDelayed(() -> {
                    alertDialog.dismiss();
                    String mail = null, password = null;

                    try {
                        // Get user's credentials
                        ArrayList<String> credentials =
                                StoreCredentials.getCredentials(getActivity());
                        // Credentials are stored as mail, Base64 password ciphertext and Base64 IV
                        // at indices 0 to 2. This path always uses the IV form, which matches the
                        // button being shown only on Android M and later.
                        byte[] encryptedPass = Base64.decode(credentials.get(1), Base64.DEFAULT);
                        byte[] IV = Base64.decode(credentials.get(2), Base64.DEFAULT);

                        mail = credentials.get(0);
                        password = StoreCredentials.decrypt(encryptedPass, IV);

                        LoginScreen.the_mail = mail;
                        LoginScreen.the_password = password;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Any failure while reading or decrypting leaves one value null and falls back
                    // to a toast asking for the password. Unlike the typed and PIN paths, no
                    // connectivity check comes before this request.
                    if(mail != null && password != null) { // User's credentials were successfully retrieved
                        CookieJar.clearCookies(); // clear previous cookies

                        // Asynchronous user login
                        ATUserLogin userLogin = new ATUserLogin(getContext(), false, true); //create an instance
                        userLogin.loginListener = this::parseLoginResponse; //set the onPerformListener
                        userLogin.execute(mail, password);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fingerprint_failure_use_password));
                    }
                }, 1000);
            } else {
                ((TextView) layout.findViewById(R.id.finger_txt))
                        .setText(getString(R.string.finger_failed));
                ((TextView) layout.findViewById(R.id.finger_txt))
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                // On failure the dialog stays open with a red message and the default icon.
                layout.findViewById(R.id.finger_im)
                        .setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_fp));
            }
        };

        // Set to default background
        layout.findViewById(R.id.finger_im)
                .setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_fp));

        // The inflated layout serves as the dialog's title view, and the dialog has no buttons of
        // its own; the cancel text below dismisses it.
        alertDialog.setCustomTitle(layout);
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        alertDialog.show();

        // TextView: Cancel
        TextView cancel = layout.findViewById(R.id.finger_cancel);

        // OnClickListener
        cancel.setOnClickListener(view -> alertDialog.dismiss());
    }

    /**
     * Asynchronous mail sending.
     * Will send an email to user, as a reset-password option.
     * @param mail a String representing user's mail.
     */
    private void resetPassword(String mail) {
        // The callback ignores the request code and forwards only the response body.
        ATPost post = new ATPost(getActivity(), 0,
                R.style.spots_dialog, getString(R.string.spots_wait), true, true);
        post.iPostTicket = (requestCode, response) -> parseResetResponse(response);
        // Uri.encode escapes characters such as @ and + so the address stays one query value.
        post.execute("&c=b.customers&op=restore_pass_step1&email=" + Uri.encode(mail));
    }

    /**
     * Parse the reset-password response.
     * @param response a String representation of a json.
     */
    private void parseResetResponse(String response) {
        // Status is read first, and messageCODE only when status is not 1. Any other code gives no
        // feedback. A missing key throws JSONException and a null response throws
        // NullPointerException; both are only logged.
        try {
            JSONObject o = new JSONObject(response);

            if(o.getInt("status") == 1) {
                Utils.showToast(getActivity(), getString(R.string.reset_mail_sent));
            } else if(o.getString("messageCODE").equals("error_no_such_user")) {
                Utils.showToast(getActivity(), getString(R.string.email_not_found));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up-and-shows a dialog to be used by user for resetting their password.
     */
    private void showResetDialog() {
        // EditText
        final EditText input = new EditText(getContext());
        input.setHint(getString(R.string.lost_mail));
        input.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        );

        // Dialog
        final AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setNegativeButton(getString(R.string.dismiss), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(getString(R.string.reset), (dialog, which) -> {
                    // An empty entry shows a toast. The dialog still closes, because AlertDialog
                    // buttons dismiss it after their handler runs.
                    String m = input.getText().toString();

                    if (m.isEmpty()) {
                        Utils.showToast(getActivity(), getString(R.string.no_email));
                    } else {
                        resetPassword(m);
                    }
                }).create();

        View title = LayoutInflater.
                from(getContext()).
                inflate(R.layout.dialog_header, null); //dialog header
        ((TextView) title.findViewById(R.id.tv)).setText(getString(R.string.reset_password)); //set dialog's title
        alertDialog.setCustomTitle(title); //set custom title view
        // The EditText becomes the dialog body below the custom title. It is set before show so it
        // is laid out with the dialog.
        alertDialog.setView(input);
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations; //set the animation style
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Sets a background to the screen randomly.
     */
    private void generateRandomBackground() {
        // nextInt(5) yields 0 to 4, so each of the five drawables is equally likely every time the
        // view is created.
        int[] backgrounds = {R.drawable.login1, R.drawable.login2,
                R.drawable.login3, R.drawable.login4, R.drawable.login5};
        int index = new Random().nextInt(backgrounds.length);

        Drawable b = ContextCompat
                .getDrawable(getActivity(), backgrounds[index]);

        layout.setBackground(b);
    }

    /**
     * Color the login button, according
     * to the given credentials.
     */
    private void colorLoginButton() {
        // Only the colours change; the button stays clickable, and onClick itself rejects empty
        // fields.
        if(mail_et.getText().toString().isEmpty() || password_et.getText().toString().isEmpty()) {
            login_btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey));
            login_btn.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        } else {
            login_btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_blue));
            login_btn.setTextColor(ContextCompat.getColor(getContext(), R.color.bt_white_pressed));
        }
    }

    /**
     * Shows a non-cancelable dialog built from the given header and message string resources,
     * which only OK closes. onCreateView uses it for the re-enter-credentials reminder.
     */
    private void showInformativeMessage(int header, int message) {
        // Dialog
        final AlertDialog alertDialog = new AlertDialog
                .Builder(getContext())
                .setNegativeButton("OK", (dialog, which) -> dialog.dismiss())
                .create();

        View title = LayoutInflater
                .from(getContext())
                .inflate(R.layout.dialog_header, null); //dialog header
        ((TextView) title.findViewById(R.id.tv))
                .setText(getString(header)); //set dialog's title
        alertDialog.setCustomTitle(title); //set custom title view
        alertDialog.setMessage(getString(message));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Logs the user in with the stored credentials,
     * without typing them.
     *
     * @param invalidCredentialsMessage an error message to be displayed
     */
    private void loginWithoutCredentials(String invalidCredentialsMessage) {
        // Get user's credentials
        // Log-in the user
        String mail = null;
        String password = null;
        // On Android M and later the password is decrypted from the Base64 ciphertext and IV at
        // indices 1 and 2. Older versions store one value at index 1, decrypted with the Context.
        // Any exception leaves a value null, which ends in a toast showing
        // invalidCredentialsMessage.
        try {
            ArrayList<String> credentials =
                    StoreCredentials.getCredentials(getActivity());
            mail = credentials.get(0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                byte[] encryptedPass = Base64.decode(credentials.get(1), Base64.DEFAULT);
                byte[] IV = Base64.decode(credentials.get(2), Base64.DEFAULT);
                password = StoreCredentials.decrypt(encryptedPass, IV);
            } else {
                password = StoreCredentials.decrypt(getContext(), credentials.get(1));
            }

            // Set only after decryption succeeds, like the typed and fingerprint paths.
            LoginScreen.the_mail = mail;
            LoginScreen.the_password = password;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mail != null && password != null) { // User's credentials were successfully retrieved
            // Connectivity is checked only once the credentials are found. If it fails, the method
            // returns without logging in.
            if (!Utils.checkInternetConnectivity(getActivity(),
                    getString(R.string.failed_connect), getString(R.string.no_network_connection)))
                return; //internet connection is unavailable do not proceed any further

            CookieJar.clearCookies(); // clear previous cookies

            // Asynchronous user login
            ATUserLogin userLogin = new ATUserLogin(getContext(), false, true); //create an instance
            userLogin.loginListener = this::parseLoginResponse; //set the onPerformListener
            userLogin.execute(mail, password);
        } else {
            Utils.showToast(getActivity(), invalidCredentialsMessage);
        }
    }

    /**
     * Setup login with no credentials.
     * @param hasFingerprintLogin indicates fingerprint capabilities
     */
    private void setupNoCredentialsLayout(boolean hasFingerprintLogin) {
        // Set up the TextInputLayouts
        TextInputLayout mailTextInput = view.findViewById(R.id.textInputLayout);
        // Called from onCreateView and from the toggle listener. It hides the credential widgets,
        // shows the PIN row and message, attaches pinWatcher and re-anchors the constraints.
        // setupCredentialsLayout reverses each step, so the two must stay in step.
        TextInputLayout passwordTextInput = view.findViewById(R.id.textInputLayout2);
        TextView withCredentials = view.findViewById(R.id.with_credentials);

        // Hide credential related components
        mailTextInput.setVisibility(View.GONE);
        passwordTextInput.setVisibility(View.GONE);
        remember_me.setVisibility(View.GONE);
        login_btn.setVisibility(View.GONE);

        // Adjust with_credentials text-view
        withCredentials.setVisibility(View.VISIBLE);
        withCredentials.setText(R.string.with_credentials);
        // Setting the listener again on each call replaces the old one, so repeated toggling does
        // not stack click handlers.
        withCredentials.setOnClickListener(onClickWithCredentialsListener);

        TextView introductionText = view.findViewById(R.id.pin_fingerprint_login_message);
        // The PIN-only text is used when fingerprint login is off or the capability checks hid the
        // button. The fingerprint wording needs both to be false.
        introductionText.setText(!hasFingerprintLogin || fingerButton.getVisibility() == View.GONE
                ? R.string.pin_login_message : R.string.pin_fingerprint_login_message);
        introductionText.setVisibility(View.VISIBLE);

        // Prepare the digit views
        pinDigits = view.findViewById(R.id.pin_digits);
        pinDigit1 = view.findViewById(R.id.digit1);
        pinDigit2 = view.findViewById(R.id.digit2);
        pinDigit3 = view.findViewById(R.id.digit3);
        pinDigit4 = view.findViewById(R.id.digit4);

        // Show the linear layout holding the digits
        pinDigits.setVisibility(View.VISIBLE);

        // Unlike click listeners, text watchers accumulate. The pinWatcher added next is removed
        // in setupCredentialsLayout, so each switch into PIN mode needs one switch out, or the PIN
        // would be checked twice.
        Utils.setFocus(getContext(), pinHiddenText, false);

        // Add listener for checking each pin digit
        pinHiddenText.addTextChangedListener(pinWatcher);

        // Setup each digit onClickListeners
        pinDigit1.setOnClickListener(onClickDigitListener);
        pinDigit2.setOnClickListener(onClickDigitListener);
        pinDigit3.setOnClickListener(onClickDigitListener);
        pinDigit4.setOnClickListener(onClickDigitListener);

        // Set up the constraints
        ConstraintSet constraint_set = new ConstraintSet();
        // Cloned from the live layout, so only the connections changed below differ when it is
        // applied.
        constraint_set.clone(layout);

        // The first widget under the PIN row depends on the preference, not on whether the
        // fingerprint button is visible.
        constraint_set.connect(!hasFingerprintLogin
                        ? R.id.with_credentials : R.id.login_finger,
                ConstraintSet.TOP, R.id.pin_digits, ConstraintSet.BOTTOM);
        constraint_set.connect(R.id.without_login,
                ConstraintSet.TOP, R.id.with_credentials, ConstraintSet.BOTTOM);
        constraint_set.setVerticalBias(R.id.textInputLayout, 0.23000002f);
        constraint_set.applyTo(layout);
    }

    /* Listeners */

    /**
     * onClickListener used by the user for switching between
     * the credentials layout (see {@link RegisterLoginFR#setupCredentialsLayout(boolean)})
     * and the PIN layout.
     */
    private View.OnClickListener onClickWithCredentialsListener = view -> {
        // This listener is attached only by setupNoCredentialsLayout, so pinDigits is assigned
        // when it runs. Its visibility tells which layout is showing, and the typed PIN is cleared
        // on either switch.
        if (pinDigits.getVisibility() == View.VISIBLE)
            setupCredentialsLayout(hasFingerprintLogin);
        else
            setupNoCredentialsLayout(hasFingerprintLogin);

        Utils.resetPIN(pinHiddenText, R.drawable.pin_login_shape, pinDigits);
    };

    /**
     * The listener used for verifying
     * the user's PIN number.
     */
    private TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shorter input returns at once; at PIN_LENGTH characters or more the comparison runs.
            if (s.length() < Utils.PIN_LENGTH)
                return;

            String typedPin = pinHiddenText.getText().toString(); //get given pin
            // The typed PIN is encrypted with the stored value as the second argument, and both
            // are compared after trimming. The stored PIN is never decrypted here.
            String storedPin = StoreCredentials.retrievePIN(getContext()); //get the stored pin

            // Encrypt the typed pin and compare it with the stored one
            if (!StoreCredentials.encrypt(getContext(), typedPin, storedPin).trim()
                    .equals(storedPin.trim())) {
                // On a mismatch the keyboard is hidden, the digit row shakes, and the field is
                // cleared only when the shake ends.
                Utils.hideSoftKeyboard(getActivity(), pinHiddenText);

                // Shake if there is PIN mismatch
                TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
                shake.setDuration(500);
                shake.setStartOffset(500);
                shake.setInterpolator(new CycleInterpolator(7));
                shake.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Utils.resetPIN(pinHiddenText, R.drawable.pin_login_shape, pinDigits);
                        animation.setAnimationListener(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                pinDigits.startAnimation(shake);
            } else {
                // On a match the stored credentials are decrypted and sent after 500 ms, with
                // pin_failure_use_password shown if that fails.
                Utils.hideSoftKeyboard(getContext(), pinHiddenText);

                Handler handler = new Handler();
                // The message is read now, while the fragment is attached, rather than inside the
                // delayed runnable.
                String message = getString(R.string.pin_failure_use_password);

                handler.postDelayed(() -> loginWithoutCredentials(message), 500);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Highlights by current length: with n characters, digit n is marked focused and digit
            // n+1 reset, which also undoes a highlight after a backspace. Example: deleting from 3
            // characters to 2 resets digit 3 and keeps digit 2 marked. Length 0, or more than 4,
            // resets only digit 1.
            switch (s.length()) {
                case 1: //The first digit was just typed
                    Utils.setDefaultPinBackground(pinDigit2, R.drawable.pin_login_shape);
                    Utils.setFocusedPinBackground(pinDigit1, R.drawable.pin_login_shape_selected);
                    break;
                case 2: //The second digit was just typed
                    Utils.setDefaultPinBackground(pinDigit3, R.drawable.pin_login_shape);
                    Utils.setFocusedPinBackground(pinDigit2, R.drawable.pin_login_shape_selected);
                    break;
                case 3: //The third digit was just typed
                    Utils.setDefaultPinBackground(pinDigit4, R.drawable.pin_login_shape);
                    Utils.setFocusedPinBackground(pinDigit3, R.drawable.pin_login_shape_selected);
                    break;
                case 4: //The fourth digit was just typed
                    Utils.setFocusedPinBackground(pinDigit4, R.drawable.pin_login_shape_selected);
                    break;
                default: //reset:
                    Utils.setDefaultPinBackground(pinDigit1, R.drawable.pin_login_shape);
                    break;
            }
        }
    };

    /**
     * The listener used by each PIN digit
     * to get user's focus.
     */
    private View.OnClickListener onClickDigitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping any digit image only moves focus to the hidden field, which receives the
            // keyboard input.
            Utils.setFocus(getContext(), pinHiddenText, true);
        }
    };

    /**
     * Setup regular login.
     * @param hasFingerprintLogin indicates fingerprint capabilities
     */
    private void setupCredentialsLayout(boolean hasFingerprintLogin) {
        // Set up the TextInputLayouts
        TextInputLayout mailTextInput = view.findViewById(R.id.textInputLayout);
        // Reverses setupNoCredentialsLayout: shows the credential widgets, relabels the toggle,
        // hides the PIN row and message, and detaches pinWatcher so edits to the hidden field no
        // longer trigger a login. withCredentials keeps its visibility and click listener from the
        // PIN layout.
        TextInputLayout passwordTextInput = view.findViewById(R.id.textInputLayout2);
        TextView withCredentials = view.findViewById(R.id.with_credentials);

        // Show credential related components
        mailTextInput.setVisibility(View.VISIBLE);
        passwordTextInput.setVisibility(View.VISIBLE);
        remember_me.setVisibility(View.VISIBLE);
        login_btn.setVisibility(View.VISIBLE);

        // Adjust with_credentials text-view
        withCredentials.setText(R.string.with_pin);

        // Hide appropriate pin-fingerprint view & linear layout
        TextView introductionText = view.findViewById(R.id.pin_fingerprint_login_message);
        introductionText.setVisibility(View.GONE);

        pinDigits = view.findViewById(R.id.pin_digits);
        pinDigits.setVisibility(View.GONE);

        // Remove listener from pinHiddenText
        pinHiddenText.removeTextChangedListener(pinWatcher);

        // Set up the constraints
        ConstraintSet constraint_set = new ConstraintSet();
        constraint_set.clone(layout);

        // The fingerprint button goes under the login button whatever the preference says.
        // with_credentials goes under whichever of the two the preference makes last.
        constraint_set.connect(R.id.login_finger,
                ConstraintSet.TOP, R.id.login_btn, ConstraintSet.BOTTOM);
        constraint_set.connect(R.id.with_credentials,
                ConstraintSet.TOP, !hasFingerprintLogin
                        ? R.id.login_btn : R.id.login_finger, ConstraintSet.BOTTOM);
        constraint_set.setVerticalBias(R.id.textInputLayout, (float) 0.12);
        constraint_set.applyTo(layout);
    }
}
