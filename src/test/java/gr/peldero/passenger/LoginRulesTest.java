/*
 * Checks the rules behind the login jobs: local validation toasts, server reply dialogs for a
 * wrong password and an unreachable server, the minimum client version gate, PIN confirmation, the
 * PIN re-entry period and the fingerprint switch's states. It reuses LoginJobsTest's helpers
 * through a static import. Server replies are found by remembering the latest dialog before a
 * click and then searching only dialogs shown after it. The period and fingerprint tests read and
 * write the default SharedPreferences under "timePeriod", "currentTimeMillis" and
 * "hasFingerprintLogin".
 */
package gr.peldero.passenger;

import static gr.peldero.passenger.LoginJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import gr.peldero.passenger.Account.*;

import dmax.dialog.SpotsDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.concurrent.TimeUnit;

/** Rules of jobs 2-6: login messages (ParseLogin's branches), version gate, PIN check and period, fingerprint states. */
public class LoginRulesTest extends AppTestBase {

    /**
     * Empty mail and then empty password are rejected with toasts straight after the click, with
     * no wait for a reply.
     */
    @Test
    public void loginMessagesForEmptyFieldsWrongPasswordAndNoServer() {
        LoginScreen login = launch();
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.no_email), ShadowToast.getTextOfLatestToast());
        type(login, R.id.mail_et, MAIL);
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.no_password), ShadowToast.getTextOfLatestToast());

        type(login, R.id.password_et, "wrong-pass");
        assertEquals(login.getString(R.string.wrong_username), loginDialog(login));
        assertNull(MainActivity.user);
        // No activity is started, so a wrong password leaves the user on LoginScreen.
        assertNull(shadowOf(login).getNextStartedActivity());

        MainActivity drawer = drawerLogin();
        type(drawer, MAIL, "wrong-pass");
        assertEquals(login.getString(R.string.wrong_username), loginDialog(drawer));
        assertNull(MainActivity.user);

        // After this property is set, the same credentials are expected to give
        // connection_to_server_failed instead of a login.
        System.setProperty("passenger.backend.url", "https://localhost:1/ajax.php");  // no server there
        LoginScreen offline = launch();
        type(offline, MAIL, PASSWORD);
        assertEquals(login.getString(R.string.connection_to_server_failed), loginDialog(offline));
        assertNull(MainActivity.user);
    }

    @Test
    public void outdatedAppGetsUpdateDialogAndNoReply() {
        // The fake server now requires client version 2, which the test expects this app build to
        // fall below.
        server.setMinClientVersion(2);
        LoginScreen login = launch();
        // The first reset is pressed with an empty field, so the no_email toast appears without
        // any request being made.
        click(login, R.id.forgot_password);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.no_email), ShadowToast.getTextOfLatestToast());  // empty: no call

        ShadowToast.reset();
        click(login, R.id.forgot_password);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        input(ask).setText(MAIL);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With a mail filled in, the request goes out and the reply is the update dialog instead
        // of a reset toast.
        assertUpdateDialog(next(ask));
        assertNull("the reply listener must not run", ShadowToast.getTextOfLatestToast());

        type(login, MAIL, PASSWORD);
        // The latest dialog is remembered so next() looks only at dialogs shown after this click.
        Object before = ShadowDialog.getLatestDialog();
        click(login, R.id.login_btn);
        assertUpdateDialog(next(before));
        assertNull(MainActivity.user);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void pinCheckRejectsWrongPinAndUnconfirmedPin() {
        LoginScreen.the_mail = MAIL;  // as after a password login
        LoginScreen.the_password = PASSWORD;
        PinSettings pin = open(PinSettings.class);
        type(pin, R.id.pin_hidden_edittext, "2580");
        click(pin, R.id.confirmPIN);
        type(pin, R.id.pinConfirm_hidden_edittext, "2581");
        // A confirmation that differs from the first entry leaves confirmPIN disabled.
        assertFalse(pin.findViewById(R.id.confirmPIN).isEnabled());
        type(pin, R.id.pinConfirm_hidden_edittext, "2580");
        type(pin, R.id.pinConfirm_hidden_edittext, "2581");  // matched once, then changed: no match, no saving
        assertFalse(pin.findViewById(R.id.confirmPIN).isEnabled());
        assertFalse(StoreCredentials.hasPIN(pin));
        setPin(open(PinSettings.class), "2580");
        // Any activity serves as the Context for StoreCredentials; a ProfileSettings is opened
        // only for that.
        assertTrue(StoreCredentials.hasCredentials(open(ProfileSettings.class)));  // kept for PIN login

        LoginScreen login = launch();
        // 1111 differs from the stored 2580, so the login must fail.
        type(login, R.id.pin_hidden_text, "1111");
        waitUntil(() -> text(login, R.id.pin_hidden_text).isEmpty());  // shaken and cleared
        // Letting pending work run before the checks makes sure nothing finishes the screen later.
        settle();
        assertFalse(login.isFinishing());
        assertNull(MainActivity.user);
    }

    @Test
    public void reEntryPeriodAsksForPasswordAgain() {
        PinSettings pin = open(PinSettings.class);
        setPin(pin, "2580");
        // The month button stores TimePeriod.MONTH's value under "timePeriod".
        click(pin, R.id.re_enter_credentials_month);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pin);
        assertEquals(Utils.TimePeriod.MONTH.getValue(), prefs.getInt("timePeriod", -1));

        // A start 8 days back still falls inside a month and keeps the PIN pad; 31 days back falls
        // outside it and asks for the password with a reminder.
        assertTrue(pinLayoutAfterDays(prefs, 8));
        assertFalse(pinLayoutAfterDays(prefs, 31));
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pin.getString(R.string.re_enter_credentials_reminder), message(reminder));
        reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        long before = System.currentTimeMillis();
        // A password login is expected to restart the period, so the stored start time must not be
        // earlier than before.
        logIn(MAIL, PASSWORD);  // with the password: the period starts again
        assertTrue(prefs.getLong("currentTimeMillis", 0) >= before);
        MainActivity.user = null;

        // Switching to a week makes the same 8-day-old start, accepted under MONTH, too old.
        click(open(PinSettings.class), R.id.re_enter_credentials_week);
        assertFalse(pinLayoutAfterDays(prefs, 8));
    }

    @Test
    public void fingerprintSwitchFollowsSensorState() {
        // fingerprintHardware has not been called yet, so there is no sensor and the switch stays
        // disabled.
        assertFalse(open(ProfileSettings.class).findViewById(R.id.fingerprint_checkbox).isEnabled());  // no sensor

        fingerprintHardware(0);  // sensor, no fingerprint enrolled
        ProfileSettings settings = open(ProfileSettings.class);
        Switch finger = settings.findViewById(R.id.fingerprint_checkbox);
        assertTrue(finger.isEnabled());
        finger.performClick();
        // With a sensor but no enrolled print, the click only shows fingerprint_not_configured and
        // leaves the switch off.
        assertEquals(settings.getString(R.string.fingerprint_not_configured), message(ShadowDialog.getLatestDialog()));
        assertFalse(finger.isChecked());

        fingerprintHardware(1);
        settings = open(ProfileSettings.class);
        finger = settings.findViewById(R.id.fingerprint_checkbox);
        // With one enrolled print, the switch is expected to open checked.
        assertTrue(finger.isChecked());
        finger.performClick();  // off: asks first
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.login_fingerprint_confirm_disable), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !confirm.isShowing());
        // The default of true means a missing key would fail this check, so the confirm must write
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("hasFingerprintLogin", true));
        assertEquals(View.GONE, launch().findViewById(R.id.login_finger).getVisibility());
    }

    // ---- helpers

    /** Presses login, returns the message of the dialog that follows. */
    private static String loginDialog(Activity screen) {
        // The dialog shown before the click marks where next() starts searching.
        Object before = ShadowDialog.getLatestDialog();
        click(screen, R.id.login_btn);
        return message(next(before));
    }

    /** Waits for the dialog after the given one and closes it (its negative button). */
    private static AlertDialog next(Object before) {
        // indexOf gives -1 when before is null or was never shown, so from becomes 0 and every
        // shown dialog is searched.
        int from = ShadowDialog.getShownDialogs().indexOf(before) + 1;
        // A one-element array lets the lambda hand its match back, as lambdas cannot assign local
        // variables.
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {  // the reply's dialog, not the progress spots or the notices popup of the drawer
            java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
            // Each match overwrites found[0], so the latest qualifying dialog after from is the
            // one returned.
            for (android.app.Dialog d : shown.subList(from, shown.size()))
                if (d instanceof AlertDialog && !(d instanceof SpotsDialog) && d.findViewById(android.R.id.message) != null
                        && message(d).length() > 0) found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        AlertDialog dialog = found[0];
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // for the update dialog: resets its flag
        // The dialog is returned only after it has closed, so later clicks do not land behind it.
        waitUntil(() -> !dialog.isShowing());
        return dialog;
    }

    /** A settings screen as the app opens it. */
    private static <T extends Activity> T open(Class<T> screen) {
        // setup runs create, start and resume, giving a fully shown screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("animateTransition", false);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** LoginScreen with the PIN period begun days ago: true if it offers the PIN. */
    private static boolean pinLayoutAfterDays(SharedPreferences prefs, int days) {
        // commit writes at once, so the LoginScreen launched next reads the back-dated start; for
        // 8 days that is now minus 691,200,000 ms.
        prefs.edit().putLong("currentTimeMillis", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).commit();
        LoginScreen login = launch();
        boolean pin = login.findViewById(R.id.pin_digits).getVisibility() == View.VISIBLE;
        // The PIN pad and the login button must switch together: the pad visible means the button
        // is gone, and the reverse.
        assertEquals(pin, login.findViewById(R.id.login_btn).getVisibility() == View.GONE);
        return pin;
    }

    private static void assertUpdateDialog(AlertDialog dialog) {
        // The update dialog is recognised by its server_connection_error message together with an
        // upgrade positive button.
        assertEquals(dialog.getContext().getString(R.string.server_connection_error), message(dialog));
        assertEquals(dialog.getContext().getString(R.string.upgrade), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    private static String message(android.app.Dialog dialog) {
        // This throws if the dialog has no message view, which is why next() checks for it first.
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
