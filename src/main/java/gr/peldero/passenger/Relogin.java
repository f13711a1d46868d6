/*
 * Recovers a lost server session by logging in again with the credentials held in LoginScreen,
 * then either repeats a GET (fetch), resubmits the stored registration form (onRegister), or logs
 * out and logs back in with a new password (relogin). Each path clears the cookie jar before
 * logging in, so the new login starts a fresh session. Every result is delivered through the
 * single static reloginListener, which must be assigned before any of these calls complete.
 * parseLoginResponse decides between success, wrong credentials, an outdated app and an
 * unreachable server, and shows a matching dialog.
 */
package gr.peldero.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import gr.peldero.passenger.Account.ParseLogin;
import gr.peldero.passenger.Account.RegisterUser;
import gr.peldero.passenger.Asyncs.ATRegister;
import gr.peldero.passenger.Asyncs.ATUserLogin;
import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.OKHTTP.CookieJar;

import java.util.ArrayList;

import org.json.JSONObject;

public class Relogin {

    /**
     * Receives the raw server response text; after a successful relogin through parseLoginResponse
     * it receives an empty string.
     */
    public interface ReloginInterface {
        void onRelogin(String sResponse);
    }

    /**
     * Shared by every caller; assigning it replaces the previous listener, so only the most recent
     * screen gets the callbacks.
     */
    public static ReloginInterface reloginListener;

    /**
     * Does nothing when either stored credential is null, and in that case the listener is never
     * called.
     */
    public static void fetch(Activity act, String get_url) {
        if (LoginScreen.the_mail != null && LoginScreen.the_password != null) {
            CookieJar.clearCookies();
            ATUserLogin atLogin = new ATUserLogin(act, true, true);
            atLogin.loginListener = sList -> {
                GET get = new GET(act, 0, R.style.spots_dialog, act.getString(R.string.spots_get_tickets), true, true);

                // The status argument is ignored; only the response body is forwarded to the
                // listener.
                get.gListener = (status, response) -> reloginListener.onRelogin(response);
                get.execute(MainActivity.MAIN_URL + get_url);
            };
            atLogin.execute(LoginScreen.the_mail, LoginScreen.the_password);
        }
    }

    /**
     * Resends the registration values kept in RegisterUser's static fields, so those fields must
     * already hold the form data; the nearest station is first turned into its short name.
     */
    public static void onRegister(Activity act) {
        if (LoginScreen.the_mail != null && LoginScreen.the_password != null) {
            CookieJar.clearCookies();
            ATUserLogin atLogin = new ATUserLogin(act, true, true);
            atLogin.loginListener = sList -> {
                ATRegister atRegister = new ATRegister(act, 0, true);
                atRegister.registerCallback = sResponse -> {
                    reloginListener.onRelogin(sResponse);
                };

                // Twelve values are passed positionally, so their order here is what ATRegister
                // receives.
                atRegister.execute(
                        RegisterUser._name,
                        RegisterUser._last_name,
                        RegisterUser._mail,
                        RegisterUser._mobile,
                        RegisterUser._pass1,
                        RegisterUser._pass2,
                        RegisterUser._the_member_type,
                        RegisterUser._father_name,
                        RegisterUser._identity,
                        RegisterUser._phone,
                        Utils.getShortStationName(act, RegisterUser._nearest_station),
                        RegisterUser._newsletter);
            };

            atLogin.execute(LoginScreen.the_mail, LoginScreen.the_password);
        }
    }

    /**
     * success is true only when the JSON parses and "status" equals 1; a parse error or a missing
     * key leaves it false and produces the failure title and message.
     */
    private void showDialog(Activity act, String response) {
        boolean success = false;
        try {
            JSONObject obj = new JSONObject(response);
            int status = obj.getInt("status");
            if (status == 1) success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String message = success ? act.getString(R.string.registration_message) : act.getString(R.string.registration_failed);
        // On failure the title is the literal "Error" rather than a string resource.
        String title = success ? act.getString(R.string.registration_title) : "Error";

        //Dialog
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setNeutralButton(act.getString(R.string.dismiss), (dialog1, which) -> {
                    dialog1.dismiss();
                }).create();

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        dialog.show();
    }


    /**
     * Logs out first through the logout operation, then logs in again with the stored mail and the
     * password argument, not the stored password; spots_dialog is passed on so failures can close
     * it.
     */
    public static void relogin(Activity act, AlertDialog spots_dialog, String password) {
        GET get = new GET(act, 0, R.style.spots_dialog, act.getString(R.string.spots_logout), true, false);
        // Cookies are cleared only after the logout response arrives, so the logout request still
        // carries the old session.
        get.gListener = (status, response) -> {
            //Clear cookiejar
            CookieJar.clearCookies();

            // The check also requires a stored password, even though the login below sends the
            // password argument.
            if (LoginScreen.the_mail != null && LoginScreen.the_password != null) {
                ATUserLogin atLogin = new ATUserLogin(act, false, false);
                atLogin.loginListener = sList -> parseLoginResponse(sList, act, spots_dialog);

                atLogin.execute(LoginScreen.the_mail, password);
            }
        };

        get.execute(MainActivity.MAIN_URL + "&c=b.access&op=logout");
    }

    /**
     * An empty first entry means no login response arrived; otherwise entries 1, 2 and 0 feed
     * ParseLogin. On success the user is stored in MainActivity.user and the listener is called
     * while spots_dialog is left open. On failure the spinner is closed and either a
     * wrong-credentials dialog or an update dialog is shown. Any exception, such as a list with
     * fewer than three entries, shows the generic login-failed dialog.
     */
    private static void parseLoginResponse(ArrayList<String> sList, Activity act, AlertDialog spots_dialog) {
        try {
            if (sList.get(0).isEmpty()) {
                // The activity, null and isShowing checks stop dismiss from being called on a
                // finishing activity or on a dialog that is not shown.
                if (!act.isFinishing() && spots_dialog != null && spots_dialog.isShowing()) {
                    spots_dialog.dismiss();
                }

                androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(act)
                        .setNegativeButton("OK", (dialog, which) -> dialog.dismiss()).create();

                View customView = LayoutInflater.from(act).inflate(R.layout.dialog_header, null);
                TextView title = customView.findViewById(R.id.tv);
                title.setText(act.getString(R.string.failed_connect));
                alertDialog.setCustomTitle(customView);
                alertDialog.setMessage(act.getString(R.string.login_failed));
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
                // Not cancelable, so only the OK button can close it.
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                ParseLogin parseLogin = new ParseLogin(act, sList.get(1), sList.get(2), sList.get(0));
                if (parseLogin.isLoginSuccessfull()) {
                    MainActivity.user = parseLogin.getUser();

                    reloginListener.onRelogin("");
                } else {
                    if (!act.isFinishing() && spots_dialog != null && spots_dialog.isShowing()) {
                        spots_dialog.dismiss();
                    }

                    // When the app version is current, the failure is put down to the credentials;
                    // otherwise an update dialog is shown instead.
                    if (parseLogin.isAppToDate()) {
                        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(act)
                                .setNegativeButton("OK", (dialog, which) -> dialog.dismiss()).create();

                        View customView = LayoutInflater.from(act).inflate(R.layout.dialog_header, null);
                        TextView title = customView.findViewById(R.id.tv);
                        title.setText(act.getString(R.string.failed_connect));
                        alertDialog.setCustomTitle(customView);
                        alertDialog.setMessage(act.getString(R.string.wrong_username));
                        alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    } else {
                        Utils.showUpdateDialog(act, act.getString(R.string.app_name), act.getString(R.string.server_connection_error));
                    }
                }
            }
        } catch (Exception e) {
            androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(act)
                    .setNegativeButton("OK", (dialog, which) -> dialog.dismiss()).create();

            View customView = LayoutInflater.from(act).inflate(R.layout.dialog_header, null);
            TextView title = customView.findViewById(R.id.tv);
            title.setText(act.getString(R.string.failed_connect));
            alertDialog.setCustomTitle(customView);
            alertDialog.setMessage(act.getString(R.string.login_failed));
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }



}
