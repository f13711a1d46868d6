/*
 * Runs the passenger app's login screen and offers three ways in: typed email and password, a
 * fingerprint that unlocks a stored encrypted password, or a four-digit PIN that does the same.
 * All three paths set the static the_mail and the_password, clear cookies and run ATUserLogin,
 * whose listener is parseLoginResponse. On success, parseLoginResponse stores the user in
 * MainActivity.user and opens the main screen; otherwise it shows a dialog. onCreate must build
 * MAIN_URL and install the cookie manager before any login task runs. State lives in
 * SharedPreferences under "remember_me", "hasFingerprintLogin", "currentTimeMillis" and
 * "timePeriod", and in the fields that record which of the two panels, PIN or form, is showing.
 */
package gr.peldero.passenger;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
import android.view.Window;
import android.view.WindowManager;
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import gr.peldero.passenger.Account.FingerprintUtils;
import gr.peldero.passenger.Account.ParseLogin;
import gr.peldero.passenger.Account.RegisterUser;
import gr.peldero.passenger.Account.StoreCredentials;
import gr.peldero.passenger.Asyncs.ATPost;
import gr.peldero.passenger.Asyncs.ATUserLogin;
import gr.peldero.passenger.OKHTTP.CookieJar;
import gr.peldero.passenger.POJOS.TheUser;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that switches one ConstraintLayout between the email/password form and the PIN panel,
 * re-anchoring the buttons below whichever is visible.
 */
public class LoginScreen extends AppCompatActivity {

    /**
     * Root layout; it gets the random background and is the target of every ConstraintSet
     * clone/applyTo when the panels are swapped.
     */
    private ConstraintLayout layout;
    /**
     * Container of the four PIN dots, looked up only in the two setup methods; its visibility is
     * what onClickWithCredentialsListener uses to tell which panel is showing.
     */
    private LinearLayout pinDigits;
    TextView toolbarTitle;
    TextInputEditText mail_et;
    TextInputEditText password_et;
    Button login_btn;
    private ImageView fingerButton;
    /**
     * Read from preferences in onCreate and passed to both layout setups to decide whether the
     * fingerprint button sits in the vertical chain.
     */
    private boolean hasFingerprintLogin;
    private ImageView pinDigit1;
    private ImageView pinDigit2;
    private ImageView pinDigit3;
    private ImageView pinDigit4;
    /**
     * Receives the typed PIN; pinWatcher reacts to its length and the four dot images only mirror
     * it.
     */
    private EditText pinHiddenText;
    /**
     * True when a PIN exists but the saved credential period has run out; parseLoginResponse then
     * restarts the period after a successful login.
     */
    private boolean reEnterCredentials;
    FingerprintUtils fingerUtils;
    /**
     * Application context, not the activity, so static holders do not keep this screen alive.
     */
    public static Context context;
    /**
     * Set by every login path just before the task runs, so other classes can read the credentials
     * of the current attempt.
     */
    public static String the_mail;
    public static String the_password;
    /**
     * Installed as the JVM-wide default CookieHandler in onCreate, so HttpURLConnection-based
     * requests share its cookies.
     */
    public static CookieManager msCookieManager;
    TextView register_btn;
    SharedPreferences sharedPreferences;
    TextView forgot_password;
    TextView without_login;
    CheckBox remember_me;

    /**
     * Sets up the screen, or skips it entirely when a user is already logged in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views inflated afterwards use
        // it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        // A user object already held in memory means a session exists; return stops all further
        // setup of a screen that is finishing.
        if (MainActivity.user != null) {
            Intent i = new Intent(LoginScreen.this, MainActivity.class);
            startActivity(i);
            finish();
            return;
        }
        //Hide ActionBar/Title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Inflated after requestWindowFeature and the fullscreen flags, because window features
        // must be requested before content is added.
        setContentView(R.layout.login_screen);
        // Load stored credentials
        StoreCredentials.getCredentials(this);
        // MAIN_URL must exist before any ATUserLogin or ATPost runs, and every path below that can
        // start one comes after this line.
        setUpURLs();
        // A fresh CookieManager per launch, together with CookieJar.clearCookies below, starts
        // each visit to this screen without an earlier session's cookies.
        msCookieManager = new CookieManager();
        CookieHandler.setDefault(msCookieManager);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginScreen.this);
        // This editor is used only for the first-run hasFingerprintLogin value; other writes open
        // their own editors.
        SharedPreferences.Editor edit = sharedPreferences.edit();
        context = getApplicationContext();
        CookieJar.clearCookies();

        //Initialize variables
        layout = findViewById(R.id.layout);
        // layout must already be found, since the random drawable is set on it.
        generateRandomBackground();
        forgot_password = findViewById(R.id.forgot_password);
        mail_et = findViewById(R.id.mail_et);
        password_et = findViewById(R.id.password_et);
        login_btn = findViewById(R.id.login_btn);
        fingerButton = findViewById(R.id.login_finger);
        register_btn = findViewById(R.id.register_btn);
        without_login = findViewById(R.id.without_login);
        pinHiddenText = findViewById(R.id.pin_hidden_text);



        /***PRESSED LOGIN BUTTON****/
        login_btn.requestFocus();
        // The three login paths all end in parseLoginResponse; register and forgot-password stay
        // on this screen, and "without login" leaves it.
        login_btn.setOnClickListener(v -> loginPressed());
        register_btn.setOnClickListener(v -> registerPressed());
        without_login.setOnClickListener(v -> goToMain());
        forgot_password.setOnClickListener(v -> showResetDialog());

        remember_me = findViewById(R.id.remember_me);
        // Unchecking deletes the saved email at once, while checking saves nothing until goToMain
        // runs.
        remember_me.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                if (sharedPreferences.contains("remember_me"))
                    sharedPreferences.edit().remove("remember_me").apply();
            }
        });
        // A saved email is prefilled and the box ticked, so leaving the box ticked keeps the email
        // saved next time.
        if (sharedPreferences.contains("remember_me")) {
            mail_et.setText(sharedPreferences.getString("remember_me","") );
            remember_me.setChecked(true);
        }
        // On first run, whether fingerprint login is offered follows from whether stored
        // credentials exist, and the result is persisted; after that the stored flag wins (its
        // default of true is never used because the key exists).
        if (!sharedPreferences.contains("hasFingerprintLogin")) {
            hasFingerprintLogin = StoreCredentials.userExists(this);
            edit.putBoolean("hasFingerprintLogin", hasFingerprintLogin);
            edit.apply();
        } else {
            hasFingerprintLogin = sharedPreferences.getBoolean("hasFingerprintLogin", true);
        }
        if (!hasFingerprintLogin) {
            fingerButton.setVisibility(View.GONE);
        }
        fingerUtils = new FingerprintUtils(this);
        // Fingerprint APIs start at API 23 (M); below that, or when the hardware is missing, not
        // set up or not enabled, the button is removed from the layout entirely (GONE).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fingerButton.setVisibility(View.GONE);
        } else {
            FingerprintUtils.Fingerprint fp = fingerUtils.checkFinger();
            if (fp == FingerprintUtils.Fingerprint.NOT_SUPPORTED ||
                    fp == FingerprintUtils.Fingerprint.NOT_CONFIGURED ||
                    fp == FingerprintUtils.Fingerprint.NOT_ENABLED) {
                fingerButton.setVisibility(View.GONE);
            }
        }

        /*-----PIN CODE CHECK-----*/
        if (StoreCredentials.hasPIN(this)) {
            // Reset before the period check so that only an expired period sets it.
            reEnterCredentials = false;
            // Check credential time validity
            // Get current time in millis when credentials are saved and the time period user entered
            long currentTimeMillis = sharedPreferences.getLong("currentTimeMillis", System.currentTimeMillis());
            // A missing timestamp defaults to now, so the difference is 0 and nothing expires; a
            // missing period defaults to a week.
            int savedTimePeriod = sharedPreferences.getInt("timePeriod", Utils.TimePeriod.WEEK.getValue());
            // Check whether the saved credential period has expired
            if (savedTimePeriod == Utils.TimePeriod.WEEK.getValue()) {
                // Example: credentials saved 8 days ago with WEEK give 8 × 86,400,000 =
                // 691,200,000 ms, which is at least 604,800,000 (7 days), so the user must
                // re-enter them; any period value other than WEEK or MONTH never expires.
                if (System.currentTimeMillis() - currentTimeMillis >= TimeUnit.DAYS.toMillis(7))
                    reEnterCredentials = true;
            }
            if(savedTimePeriod == Utils.TimePeriod.MONTH.getValue()) {
                if (System.currentTimeMillis() - currentTimeMillis >= TimeUnit.DAYS.toMillis(30))
                    reEnterCredentials = true;
            }
            // While the period is still valid the PIN panel replaces the form; once it has expired
            // the form stays and a non-cancelable reminder is shown.
            if(!reEnterCredentials) {
                setupNoCredentialsLayout(hasFingerprintLogin);
            } else {
                showInformativeMessage(R.string.re_enter_credentials_reminder_header,R.string.re_enter_credentials_reminder);
            }
        }


        // The dialog opens only when the permission is granted and fingerUtils.init reports the
        // key ready; if init fails, nothing visible happens here.
        fingerButton.setOnClickListener(click -> {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                // Check whether the key is ready, without showing a fingerprint dialog
                boolean keyIsReady = fingerUtils.init() ;
                if (keyIsReady) {
                    showFingerprintDialog();
                }
            } else {
                Utils.showToast(LoginScreen.this, getString(R.string.no_fingerprint_permission));
            }
        });
        /*-----Color the Login button-----*/
        password_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recolors on every keystroke in either field so the button reflects whether both
                // fields are filled.
                colorLoginButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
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
        /***REMOVE ANY SAVED STATIONS FROM PREVIOUS SESSION*****/
        removeSelectedStations();
    }



    /**
     * Purely visual: grey with black text when either field is empty, light blue otherwise;
     * loginPressed repeats its own emptiness checks.
     */
    private void colorLoginButton() {
        if (mail_et.getText().toString().isEmpty() || password_et.getText().toString().isEmpty()) {
            login_btn.setBackgroundColor(ContextCompat.getColor(LoginScreen.this, R.color.grey));
            login_btn.setTextColor(ContextCompat.getColor(LoginScreen.this, R.color.black));
        } else {
            login_btn.setBackgroundColor(ContextCompat.getColor(LoginScreen.this, R.color.light_blue));
            login_btn.setTextColor(ContextCompat.getColor(LoginScreen.this, R.color.bt_white_pressed));
        }
    }
    /**
     * This screen is not finished, so Back from registration returns here.
     */
    private void registerPressed() {
        Intent i = new Intent(LoginScreen.this, RegisterUser.class);
        startActivity(i);
    }

    /**
     * Shared by "continue without login" and by a successful login; it saves or clears the
     * remembered email, then finishes this activity so Back does not return to login.
     */
    private void goToMain() {
        // If remember me selected, save email
        if(remember_me.isChecked())
        {
            // An empty field is not saved, but an email saved earlier stays in place.
            if (!mail_et.getText().toString().equals(""))
                sharedPreferences.edit().putString("remember_me", mail_et.getText().toString()).apply();
        } else {
            // Remove any saved email
            if (sharedPreferences.contains("remember_me"))
                sharedPreferences.edit().remove("remember_me").apply();
        }
        Intent i = new Intent(LoginScreen.this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Hides the keyboard, stops if there is no connectivity, then publishes the credentials
     * statically and starts the login task with fresh cookies.
     */
    private void loginPressed() {
        hideKeyboard();
        if (!Utils.checkInternetConnectivity(this, getString(R.string.failed_connect), getString(R.string.no_network_connection)))
            return;
        // Check emails not empty
        if (!mail_et.getText().toString().isEmpty() && !password_et.getText().toString().isEmpty()) {
            the_mail = mail_et.getText().toString();
            the_password = password_et.getText().toString();
            CookieJar.clearCookies();
            ATUserLogin loginTask = new ATUserLogin(LoginScreen.this, false, true);
            loginTask.loginListener = result -> parseLoginResponse(result);
            loginTask.execute(the_mail, the_password);

        } else if(mail_et.getText().toString().isEmpty()){
            Utils.showToast(LoginScreen.this, getString(R.string.no_email));
        }else if(password_et.getText().toString().isEmpty()){
            Utils.showToast(LoginScreen.this, getString(R.string.no_password));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pinHiddenText.getWindowToken(), 0);
    }

    /**
     * Asks for an email in a non-cancelable dialog; Reset with an empty field only shows a toast,
     * and the dialog closes either way because AlertDialog buttons dismiss it by default.
     */
    private void showResetDialog() {
        final EditText textbox = new EditText(this);
        textbox.setHint(getString(R.string.lost_mail));
        textbox.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setNegativeButton(getString(R.string.dismiss), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                })
                .setPositiveButton(getString(R.string.reset), (dialog, which) -> {
                    String mail = textbox.getText().toString();
                    if(mail.isEmpty()){
                        Utils.showToast(LoginScreen.this, getString(R.string.no_email));
                    }else{
                        resetPassword(mail);
                    }
                });
        AlertDialog dialogReset = builder.create();
        View header = LayoutInflater.from(this).inflate(R.layout.dialog_header, null);
        TextView mTitle = header.findViewById(R.id.tv);
        mTitle.setText(getString(R.string.reset_password));
        dialogReset.setCustomTitle(header);
        dialogReset.setView(textbox);
        dialogReset.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        dialogReset.setCancelable(false);
        dialogReset.show();
    }

    /**
     * Uri.encode escapes the address so that characters such as '&' or '+' cannot split or alter
     * the query parameters appended after it.
     */
    private void resetPassword(String mail) {
        /*****AP Post Reset password*****/
        ATPost resetTask = new ATPost(this, 0,
                R.style.spots_dialog, getString(R.string.spots_wait), true, true);
        resetTask.iPostTicket = (type, result) -> parseResetResponse(result);
        resetTask.execute("&c=b.customers&op=restore_pass_step1&email=" + Uri.encode(mail));
    }

    /**
     * Status 1 means the reset mail was sent; for any other status only "error_no_such_user" gets
     * a message and other codes stay silent.
     */
    private void parseResetResponse(String result) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
            int status = jsonObject.getInt("status");//=1 on success
            if (status == 1)
                Utils.showToast(LoginScreen.this, getString(R.string.reset_mail_sent));
            else {
                String messageCODE = jsonObject.getString("messageCODE");
                if (messageCODE.equals("error_no_such_user")) {
                    Utils.showToast(LoginScreen.this, getString(R.string.email_not_found));
                }
            }
        } catch (JSONException | NullPointerException e) {
            // A missing "status" or "messageCODE" key, malformed JSON or a null result is only
            // printed; the user sees nothing.
            e.printStackTrace();
        }


    }


    /**
     * fCallback is set before the dialog is shown so the first scan result is handled; on a failed
     * scan the dialog stays open showing the failure icon and text.
     */
    private void showFingerprintDialog() {

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.fingerprint_dialog, null);
        final AlertDialog fingerprintDialog = new AlertDialog.Builder( this).create();

        fingerUtils.fCallback = result -> {
            if (result) {
                ((TextView) dialogView.findViewById(R.id.finger_txt)).setText(getString(R.string.finger_success));//Set message text
                ((TextView) dialogView.findViewById(R.id.finger_txt)).setTextColor(ContextCompat.getColor(this, R.color.finger_ok));//Set message color
                ((ImageView) dialogView.findViewById(R.id.finger_im)).setBackground(ContextCompat.getDrawable(this, R.drawable.ic_ok));//Set image icon ok
                // The one-second delay keeps the success icon visible; the dialog is dismissed
                // only if it is still showing and the activity is not finishing, which avoids
                // touching a window that is going away.
                new Handler().postDelayed(() -> {
                    if (fingerprintDialog != null && fingerprintDialog.isShowing() && !isFinishing()) {
                        fingerprintDialog.dismiss();
                    }
                    String mail = null;
                    String password = null;
                    try {
                        // The stored list holds the email at index 0, the Base64 encrypted
                        // password at 1 and its Base64 IV at 2; the IV must be the one used at
                        // encryption.
                        ArrayList<String> credentialsList = StoreCredentials.getCredentials(this);
                        byte[] encryption = Base64.decode(credentialsList.get(1), Base64.DEFAULT); // encrypted password
                        byte[] iv = Base64.decode(credentialsList.get(2), Base64.DEFAULT); // iv
                        mail = credentialsList.get(0);
                        // Decrypt password
                        password = StoreCredentials.decrypt(encryption, iv);
                        the_mail = mail;
                        the_password = password;
                    } catch (Exception e) {
                        // Any failure in lookup, Base64 decoding or decryption leaves password
                        // null, which leads to the fallback toast below.
                        e.printStackTrace();
                    }
                    if (mail != null && password != null) {
                        // Login
                        if (!Utils.checkInternetConnectivity(this, getString(R.string.failed_connect), getString(R.string.no_network_connection)))
                            return;
                        CookieJar.clearCookies();
                        ATUserLogin loginTask = new ATUserLogin(this, false, true);
                        loginTask.loginListener = result1 -> parseLoginResponse(result1);
                        loginTask.execute(mail, password);
                    } else {
                        // Message for failed decryption, retrieval,...
                        Utils.showToast(this, getString(R.string.fingerprint_failure_use_password));

                    }
                }, 1000);
            } else {
                ((TextView) dialogView.findViewById(R.id.finger_txt)).setText(getString(R.string.finger_failed));//Set message text
                ((TextView) dialogView.findViewById(R.id.finger_txt)).setTextColor(ContextCompat.getColor(this, R.color.red));//Set message color
                ((ImageView) dialogView.findViewById(R.id.finger_im)).setBackground(ContextCompat.getDrawable(this, R.drawable.ic_fp));//Set image icon fp
            }
        };

        ((ImageView) dialogView.findViewById(R.id.finger_im)).setBackground(ContextCompat.getDrawable(this, R.drawable.ic_fp));//Set image icon fp
        // The whole fingerprint layout is shown as the dialog's custom title rather than as its
        // content view.
        fingerprintDialog.setCustomTitle(dialogView);//set the custom View to title
        fingerprintDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        fingerprintDialog.show();//show dialog

        ((TextView) dialogView.findViewById(R.id.finger_cancel)).setOnClickListener(v -> {
            fingerprintDialog.dismiss();//Hide fingerprint Dialog
        });

    }


    /**
     * Hides the keyboard through the focused view's token; with no focused view there is no token,
     * so it returns.
     */
    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = this.getCurrentFocus();
        //If no view currently has focus, there is nothing to hide
        if (view == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns 0 when the package info cannot be read, so the URL then reports client_version=0.
     */
    private int getPackageVersion() {
        int versionCode = 0;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * A "passenger.backend.url" system property overrides the default base; for version code 42
     * the result is base + "?client_platform=android&client_version=42", so later parameters must
     * be appended with '&'.
     */
    private void setUpURLs() {
        // EXTRANET
        MainActivity.MAIN_URL = System.getProperty("passenger.backend.url", "https://extranet.rail.example/epivatikos/public_ticketing/ajax.php")
                + "?client_platform=android&client_version="
                + getPackageVersion();
    }



    /**
     * Index 0 is the response body; indexes 1 and 2 are passed through to ParseLogin. A list that
     * is null or too short throws and ends in the generic login-failed dialog.
     */
    private void parseLoginResponse(ArrayList<String> result) {
        try {
            if (result.get(0) != null && !result.get(0).isEmpty()) {
                // A non-empty body with no '{' cannot be JSON, so it is turned into an exception
                // and reported as a failed login.
                if (result.get(0).indexOf('{') == -1) {
                    throw new Exception("Something went belly-up at the server. Please, try again later.");
                }
                ParseLogin parsedLogin = new ParseLogin(this, result.get(1), result.get(2), result.get(0));
                if (parsedLogin.isLoginSuccessfull()) {
                    // Restarts the credential period after a successful login that followed an
                    // expired period, so the PIN panel returns on the next launch.
                    if (reEnterCredentials) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("currentTimeMillis", System.currentTimeMillis());
                        editor.apply();
                    }
                    // Login
                    login(parsedLogin.getUser());
                } else {
                    // A rejected login with an up-to-date app means wrong credentials; otherwise
                    // the failure is treated as an outdated client and the update dialog is shown.
                    if (parsedLogin.isAppToDate()) {
                        AlertDialog mDialog = new AlertDialog.Builder(this).setNegativeButton(
                                "OK", (dialogInterface, i) -> dialogInterface.dismiss()).create();
                        View view = LayoutInflater.from(this).inflate(R.layout.dialog_header, null);
                        TextView mTitle = view.findViewById(R.id.tv);
                        mTitle.setText(getString(R.string.failed_connect));
                        mDialog.setCustomTitle(view);
                        mDialog.setMessage(getString(R.string.wrong_username));
                        mDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
                        mDialog.setCancelable(false);
                        mDialog.show();
                    } else {
                        Utils.showUpdateDialog(this, getString(R.string.app_name),
                                getString(R.string.server_connection_error));
                    }
                }
            } else {
                // A null or empty body means the server could not be reached or sent nothing.
                AlertDialog mDialog = new AlertDialog.Builder(this).setNegativeButton(
                        "OK", (dialogInterface, i) -> dialogInterface.dismiss()).create();
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_header, null);
                TextView mTitle = view.findViewById(R.id.tv);
                mTitle.setText(getString(R.string.failed_connect));
                mDialog.setCustomTitle(view);
                mDialog.setMessage(getString(R.string.connection_to_server_failed));
                mDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
                mDialog.setCancelable(false);
                mDialog.show();

            }
        } catch (Exception e) {
            // Building the dialog is itself guarded, so an error here is only printed instead of
            // crashing.
            try {
                AlertDialog mDialog = new AlertDialog.Builder(this).setNegativeButton(
                        "OK", (dialogInterface, i) -> dialogInterface.dismiss()).create();
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_header, null);
                TextView mTitle = view.findViewById(R.id.tv);
                mTitle.setText(getString(R.string.failed_connect));
                mDialog.setCustomTitle(view);
                mDialog.setMessage(getString(R.string.login_failed));
                mDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
                mDialog.setCancelable(false);
                mDialog.show();
            } catch(Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Setting the static user is what makes onCreate skip this screen on later launches.
     */
    private void login(TheUser theUser) {
        MainActivity.user = theUser;
        goToMain();
    }

    private void generateRandomBackground() {
        Random rand = new Random();

        // nextInt(5) gives 0 to 4, matching the five drawables; the bound and the array must
        // change together.
        int n = rand.nextInt(5);
        int[] backgroundImageID = new int[]{
                R.drawable.login1,
                R.drawable.login2,
                R.drawable.login3,
                R.drawable.login4,
                R.drawable.login5
        };
        Drawable dr = ContextCompat.getDrawable(this, backgroundImageID[n]);
        layout.setBackground(dr);
    }

    /**
     * Non-cancelable dialog with a custom header; only its OK button closes it.
     */
    private void showInformativeMessage(int header, int message) {
        AlertDialog mDialog = new AlertDialog.Builder(this).setNegativeButton(
                "OK", (dialogInterface, i) -> dialogInterface.dismiss()).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_header, null);
        TextView mTitle = view.findViewById(R.id.tv);
        mTitle.setText(getString(header));
        mDialog.setCustomTitle(view);
        mDialog.setMessage(getString(message));
        mDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /*-----PIN CODE-----*/

    private void loginWithoutCredentials(String message) {
        // Used by the PIN path: on API 23 and up the stored password is decrypted with its IV,
        // below that by the context-based variant; message is shown when decryption or lookup
        // fails.
        String mail = null;
        String password = null;
        try {
            ArrayList<String> credentialsList = StoreCredentials.getCredentials(this);
            mail = credentialsList.get(0); // mail
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                byte[] encryption = Base64.decode(credentialsList.get(1), Base64.DEFAULT); // encrypted password
                byte[] iv = Base64.decode(credentialsList.get(2), Base64.DEFAULT); // iv
                // Decrypt password
                password = StoreCredentials.decrypt(encryption, iv);
            } else {
                password = StoreCredentials.decrypt(getApplicationContext(), credentialsList.get(1));
            }
            the_mail = mail;
            the_password = password;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same login sequence as loginPressed: connectivity check, cookie clear, then the task
        // whose result goes to parseLoginResponse.
        if (mail != null && password != null) {
            if (!Utils.checkInternetConnectivity(this, getString(R.string.failed_connect), getString(R.string.no_network_connection)))
                return;
            CookieJar.clearCookies();
            ATUserLogin loginTask = new ATUserLogin(this, false, true);
            loginTask.loginListener = result -> parseLoginResponse(result);
            loginTask.execute(mail, password);
        } else {
            // Message for failed decryption, retrieval,...
            Utils.showToast(this, message);
        }
    }


    /**
     * Hides the form and shows the PIN panel; the message mentions fingerprint only when the flag
     * is set and the button was not hidden earlier.
     */
    private void setupNoCredentialsLayout(boolean hasFingerprintLogin){
        TextInputLayout mailLayout = findViewById(R.id.textInputLayout);
        TextInputLayout passwordLayout = findViewById(R.id.textInputLayout2);
        TextView withCredentials = findViewById(R.id.with_credentials);
        mailLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        remember_me.setVisibility(View.GONE);
        login_btn.setVisibility(View.GONE);
        withCredentials.setVisibility(View.VISIBLE);
        withCredentials.setText(R.string.with_credentials);
        withCredentials.setOnClickListener(onClickWithCredentialsListener);
        TextView messageTV = findViewById(R.id.pin_fingerprint_login_message);
        messageTV.setText(hasFingerprintLogin && fingerButton.getVisibility() != View.GONE ?
                R.string.pin_fingerprint_login_message : R.string.pin_login_message);
        messageTV.setVisibility(View.VISIBLE);
        pinDigits = findViewById(R.id.pin_digits);
        pinDigit1 = findViewById(R.id.digit1);
        pinDigit2 = findViewById(R.id.digit2);
        pinDigit3 = findViewById(R.id.digit3);
        pinDigit4 = findViewById(R.id.digit4);
        pinDigits.setVisibility(View.VISIBLE);
        Utils.setFocus(this,pinHiddenText,false);
        // Each call adds pinWatcher, and setupCredentialsLayout removes it, so toggling between
        // panels keeps a single watcher attached.
        pinHiddenText.addTextChangedListener(pinWatcher);
        pinDigit1.setOnClickListener(onClickDigitListener);
        pinDigit2.setOnClickListener(onClickDigitListener);
        pinDigit3.setOnClickListener(onClickDigitListener);
        pinDigit4.setOnClickListener(onClickDigitListener);
        ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        // Puts the fingerprint button (or, without fingerprint login, the toggle link) right below
        // the PIN dots, then the "without login" link below the toggle link.
        set.connect(hasFingerprintLogin ? R.id.login_finger : R.id.with_credentials, ConstraintSet.TOP, R.id.pin_digits, ConstraintSet.BOTTOM);
        set.connect(R.id.without_login, ConstraintSet.TOP, R.id.with_credentials, ConstraintSet.BOTTOM);
        set.applyTo(layout);
    }

    /**
     * Reverses setupNoCredentialsLayout: shows the form, hides the PIN panel and detaches
     * pinWatcher so typed text no longer triggers PIN checks.
     */
    private void setupCredentialsLayout(boolean hasFingerprintLogin) {
        TextInputLayout mailLayout = findViewById(R.id.textInputLayout);
        TextInputLayout passwordLayout = findViewById(R.id.textInputLayout2);
        TextView withCredentials = findViewById(R.id.with_credentials);
        mailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        remember_me.setVisibility(View.VISIBLE);
        login_btn.setVisibility(View.VISIBLE);
        withCredentials.setText(R.string.with_pin);
        TextView messageTV = findViewById(R.id.pin_fingerprint_login_message);
        messageTV.setVisibility(View.GONE);
        pinDigits = findViewById(R.id.pin_digits);
        pinDigits.setVisibility(View.GONE);
        pinHiddenText.removeTextChangedListener(pinWatcher);
        ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        set.connect(R.id.login_finger, ConstraintSet.TOP, R.id.login_btn, ConstraintSet.BOTTOM);
        // Chains the toggle link below the fingerprint button when fingerprint login is offered,
        // otherwise directly below the login button.
        set.connect(R.id.with_credentials, ConstraintSet.TOP, hasFingerprintLogin ? R.id.login_finger : R.id.login_btn, ConstraintSet.BOTTOM);
        set.applyTo(layout);
    }

    /**
     * Clears the trip choices from the previous session so the main screen starts without stale
     * stations or return date.
     */
    private void removeSelectedStations() {
        // Remove any selected start/destination mode from possible previous session
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("selectedDepNodeID");
        editor.remove("selectedDestNodeID");
        editor.remove("selectedFromStationShort");
        editor.remove("selectedToStationShort");
        editor.remove("returnDate");
        editor.apply();

    }

    private TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing is checked until the full PIN length is reached; each shorter length only
            // updates the dots in afterTextChanged.
            if (s.length() < Utils.PIN_LENGTH) {
                return;
            }
            String enteredPIN = pinHiddenText.getText().toString();
            String savedPIN = StoreCredentials.retrievePIN(getApplicationContext());
            // The entered PIN is encrypted with the saved value as input and compared after
            // trimming both sides; a match starts the stored-credential login.
            if(!StoreCredentials.encrypt(LoginScreen.this, enteredPIN, savedPIN).trim().equals(savedPIN.trim())){
                Utils.hideSoftKeyboard(LoginScreen.this, pinHiddenText);
                // wrong login -> shake and clear
                TranslateAnimation anim = new TranslateAnimation(0, 10,0,0);
                anim.setDuration(500);
                anim.setStartOffset(500);
                anim.setInterpolator(new CycleInterpolator(7));
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The field and dots are cleared only after the shake ends, and the
                        // listener is removed so the same animation object does not reset twice.
                        Utils.resetPIN(pinHiddenText, R.drawable.pin_login_shape, pinDigits);
                        animation.setAnimationListener(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                pinDigits.startAnimation(anim);
            }else{
                // Do proper login
                Utils.hideSoftKeyboard(LoginScreen.this, pinHiddenText);
                // The half-second delay lets the keyboard close before the login task shows its
                // progress UI.
                new Handler().postDelayed(() -> loginWithoutCredentials(getString(R.string.pin_failure_use_password)),500);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A length of n highlights dot n and resets dot n+1, so deleting from 3 characters to
            // 2 clears dot 3; a length of 0, or anything outside 1 to 4, resets only dot 1.
            switch (s.length()) {
                default:
                    Utils.setDefaultPinBackground(pinDigit1, R.drawable.pin_login_shape);
                    break;
                case 1:
                    Utils.setFocusedPinBackground(pinDigit1, R.drawable.pin_login_shape_selected);
                    Utils.setDefaultPinBackground(pinDigit2, R.drawable.pin_login_shape);
                    break;
                case 2:
                    Utils.setFocusedPinBackground(pinDigit2, R.drawable.pin_login_shape_selected);
                    Utils.setDefaultPinBackground(pinDigit3, R.drawable.pin_login_shape);
                    break;
                case 3:
                    Utils.setFocusedPinBackground(pinDigit3, R.drawable.pin_login_shape_selected);
                    Utils.setDefaultPinBackground(pinDigit4, R.drawable.pin_login_shape);
                    break;
                case 4:
                    Utils.setFocusedPinBackground(pinDigit4, R.drawable.pin_login_shape_selected);
                    break;
            }
        }
    };

    /**
     * Tapping any dot focuses the hidden field so the user can type the PIN.
     */
    private View.OnClickListener onClickDigitListener = v -> Utils.setFocus(LoginScreen.this, pinHiddenText, true);

    private View.OnClickListener onClickWithCredentialsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Swaps panels based on which one is visible, and clears any partly typed PIN either
            // way.
            if (pinDigits.getVisibility() == View.VISIBLE) setupCredentialsLayout(hasFingerprintLogin);
            else setupNoCredentialsLayout(hasFingerprintLogin);
            Utils.resetPIN(pinHiddenText, R.drawable.pin_login_shape, pinDigits);
        }
    };

}
