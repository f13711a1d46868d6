/*
 * Shows an email and password dialog and, on the positive button, checks the input, then runs
 * ATUserLogin and turns its three replies into MainActivity.user through ParseLogin. The entered
 * credentials are written to LoginScreen's static fields before the request starts. On success the
 * payment screen's login icon is hidden; each failure ends in a non-cancelable message or the
 * update dialog.
 */
package gr.peldero.passenger.Account;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import gr.peldero.passenger.Asyncs.ATUserLogin;
import gr.peldero.passenger.LoginScreen;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.OKHTTP.CookieJar;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;
import gr.peldero.passenger.WebPayment;

import java.util.ArrayList;

/**
 * Login with email and password from the payment screen (WebPayment's login icon).
 */
public class LoginDialog {

    public static void show(Activity activity) {
        View form = LayoutInflater.from(activity).inflate(R.layout.login_dialog, null);
        EditText mail = form.findViewById(R.id.mail_et);
        EditText password = form.findViewById(R.id.password_et);

        // The fields are read when the button is pressed, not when the dialog is built, so login
        // gets whatever was typed last.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setNegativeButton(activity.getString(R.string.cancel), (d, which) -> d.dismiss())
                .setPositiveButton(activity.getString(R.string.login), (d, which) ->
                        login(activity, mail.getText().toString(), password.getText().toString()))
                .create();
        View title = LayoutInflater.from(activity).inflate(R.layout.dialog_header, null);
        ((TextView) title.findViewById(R.id.tv)).setText(activity.getString(R.string.login));
        dialog.setCustomTitle(title);
        dialog.setView(form);
        // The window exists only after create, so the animation is set here, before show runs.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        dialog.show();
    }

    private static void login(Activity activity, String mail, String password) {
        // Email is checked first, so with both fields empty only the missing-email toast shows.
        if (mail.isEmpty()) {
            Utils.showToast(activity, activity.getString(R.string.no_email));
            return;
        } else if (password.isEmpty()) {
            Utils.showToast(activity, activity.getString(R.string.no_password));
            return;
        }
        // Returns after handing Utils the texts to report; no state has been changed yet at this
        // point.
        if (!Utils.checkInternetConnectivity(activity,
                activity.getString(R.string.failed_connect), activity.getString(R.string.no_network_connection)))
            return;

        LoginScreen.the_mail = mail;
        LoginScreen.the_password = password;
        if (LoginScreen.context == null)
            LoginScreen.context = activity.getApplicationContext();

        // Cookies are cleared before the login task starts, so no cookie from an earlier session
        // is in the jar when its requests run.
        CookieJar.clearCookies();

        ATUserLogin userLogin = new ATUserLogin(activity, false, true);
        // parseLoginResponse reads the replies by index: 0 is login, 1 is showDetails and 2 is
        // list_points.
        userLogin.loginListener = responses -> parseLoginResponse(activity, responses);
        userLogin.execute(mail, password);
    }

    private static void parseLoginResponse(Activity activity, ArrayList<String> info) {
        // Any exception, such as a list with fewer than three entries, ends in the login_failed
        // message.
        try {
            if (info.get(0) == null || info.get(0).isEmpty()) { // App was unable to contact the server
                showMessage(activity, activity.getString(R.string.login_failed));
                return;
            }
            ParseLogin pl = new ParseLogin(activity, info.get(1), info.get(2), info.get(0));
            if (pl.isLoginSuccessfull()) {
                MainActivity.user = pl.getUser();
                // Checked for null because this static field may be unset.
                if (WebPayment.loginIcon != null)
                    WebPayment.loginIcon.setVisibility(View.GONE);
            } else if (pl.isAppToDate()) { // wrong combination of credentials
                showMessage(activity, activity.getString(R.string.wrong_username));
            } else { // app is not up to date
                Utils.showUpdateDialog(activity, activity.getString(R.string.app_name),
                        activity.getString(R.string.server_connection_error));
            }
        } catch (Exception e) {
            showMessage(activity, activity.getString(R.string.login_failed));
        }
    }

    private static void showMessage(Activity activity, String message) {
        // Not cancelable, so only OK closes it; the title is always failed_connect, whatever the
        // message.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setNegativeButton("OK", (dialog, which) -> dialog.dismiss()).create();
        View title = LayoutInflater.from(activity).inflate(R.layout.dialog_header, null);
        ((TextView) title.findViewById(R.id.tv)).setText(activity.getString(R.string.failed_connect));
        alertDialog.setCustomTitle(title);
        alertDialog.setMessage(message);
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
