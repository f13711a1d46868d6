/*
 * Drives the passenger app's login jobs through Robolectric: password login from LoginScreen and
 * from the drawer, password reset, registration, PIN setup and login, and fingerprint login. Each
 * test launches screens, types into fields, clicks views and then checks the screen, toast, dialog
 * or static MainActivity.user that results. The static helpers build on one another: logIn
 * launches LoginScreen, types, clicks and follows to MainActivity, and openProfileSettings starts
 * from logIn. drawerLogin starts from a launch with no login. Tests clear MainActivity.user and
 * LoginScreen.the_mail/the_password to imitate a fresh start, since these statics outlive the
 * activities.
 */
package gr.peldero.passenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.peldero.passenger.Account.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Jobs 2-6: log in, reset password, register, PIN, fingerprint. LoginRulesTest uses the helpers too. */
public class LoginJobsTest extends AppTestBase {
    /**
     * MAIL and PASSWORD are the account every login here expects to resolve to "Maria
     * Papadopoulou"; NOBODY is the address expected to get the email_not_found toast.
     */
    static final String MAIL = "maria@example.com", PASSWORD = "secret123", NOBODY = "nobody@example.com";

    /**
     * Both login routes must end with the same full name in login_label: LoginScreen directly,
     * then the RegisterLoginFR reached from the drawer footer.
     */
    @Test
    public void logInWithPasswordFromLoginScreenAndFromDrawer() {
        MainActivity main = logIn(MAIL, PASSWORD);
        assertEquals("Maria Papadopoulou", text(main, R.id.login_label));
        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(androidx.core.view.GravityCompat.START, false);
        main.onBackPressed();  // closes the drawer; the user stays in the app, logged in
        assertFalse(main.isFinishing());
        assertNotNull(MainActivity.user);

        // MainActivity.user is static and survives the first activity, so it is cleared to make
        // the drawer route start with no user.
        MainActivity.user = null;
        MainActivity drawer = drawerLogin();
        type(drawer, MAIL, PASSWORD);
        click(drawer, R.id.login_btn);
        // The drawer login swaps the frame_layout fragment for ShowUserFR instead of finishing an
        // activity, so the wait is on the fragment.
        waitUntil(() -> drawer.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ShowUserFR);
        assertEquals("Maria Papadopoulou", text(drawer, R.id.login_label));
    }

    @Test
    public void resetForgottenPasswordOnBothLoginScreens() {
        LoginScreen login = launch();
        // Both expected toasts come from the app's string resources, so they compare against the
        // exact text the app shows.
        String sent = login.getString(R.string.reset_mail_sent), unknown = login.getString(R.string.email_not_found);
        assertEquals(sent, reset(login, MAIL));
        assertEquals(unknown, reset(login, NOBODY));
        MainActivity drawer = drawerLogin();
        assertEquals(sent, reset(drawer, MAIL));
        assertEquals(unknown, reset(drawer, NOBODY));
    }

    @Test
    public void registerAccountWithTermsAndNearestStationThenLogIn() {
        LoginScreen login = launch();
        click(login, R.id.register_btn);
        RegisterUser reg = follow(login, RegisterUser.class);
        // The nearest-station picker used below needs DatabaseNew to hold active nodes, so
        // registration waits for them first.
        waitUntil(() -> !new DatabaseNew(reg).getAllActiveNodes().isEmpty());
        click(reg, R.id.terms_link);
        Activity terms = follow(reg, ShowRegistrationTerms.class);
        // ShowRegistrationTerms is expected to finish at once and hand the terms off through a
        // started intent.
        assertTrue(terms.isFinishing());
        Intent view = shadowOf(terms).getNextStartedActivity();  // no PDF app here: the browser
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Utils.TERMS_ENGLISH_URL, view.getDataString());

        // fields and values are parallel arrays: values[i] goes into fields[i]; both password
        // fields match, and the mail holds '+' and the password '&' to test their encoding at
        // login.
        int[] fields = {R.id.name_et, R.id.lastname_et, R.id.mail_et, R.id.mobile_et, R.id.password_et1, R.id.password_et2};
        String[] values = {"Eleni", "Georgiou", "eleni+rail@example.com", "6900000002", "pass&1234", "pass&1234"};
        for (int i = 0; i < fields.length; i++) ((TextView) reg.findViewById(fields[i])).setText(values[i]);
        click(reg, R.id.nearest_);
        AlertDialog stations = ShadowAlertDialog.getLatestAlertDialog();
        // The label of adapter item 1 is read before the click so it can be compared with the
        // user's stored nearest station after logging in.
        String station = stations.getListView().getAdapter().getItem(1).toString();
        shadowOf(stations).clickOnItem(1);
        click(reg, R.id.terms_checkbox);
        click(reg, R.id.submit_registration_btn);
        // The reply is the first dialog that is neither the station picker nor the SpotsDialog
        // progress spinner.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != stations
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof dmax.dialog.SpotsDialog));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reg.getString(R.string.registration_message), shadowOf(done).getMessage().toString());
        // The neutral button closes the success message, after which RegisterUser is expected to
        // finish.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(reg::isFinishing);

        // A reset_mail_sent toast on both screens shows that the server now knows the new address.
        assertEquals(reg.getString(R.string.reset_mail_sent), reset(launch(), "eleni+rail@example.com"));
        assertEquals(reg.getString(R.string.reset_mail_sent), reset(drawerLogin(), "eleni+rail@example.com"));
        logIn("eleni+rail@example.com", "pass&1234");  // sent form-encoded: '+' and '&' arrive as typed
        assertEquals("Georgiou", MainActivity.user.getLast_name());
        // The stored nearest station is the short form that Utils.getShortStationName makes of the
        // picked label, not the label itself.
        assertEquals(Utils.getShortStationName(reg, station), MainActivity.user.getNearest());
    }

    @Test
    public void setPinInSettingsThenLogInWithIt() {
        ActivityController<ProfileSettings> settings = openProfileSettings();
        click(settings.get(), R.id.pin_checkbox);
        // Ticking pin_checkbox opens PinSettings, where setPin enters and confirms the PIN.
        setPin(follow(settings.get(), PinSettings.class), "2580");
        settings.pause().resume();  // back from PinSettings
        // Stored credentials are what later let LoginScreen log in without a password.
        assertTrue(StoreCredentials.hasCredentials(settings.get()));

        MainActivity.user = null;  // the app starts again: only what is stored is left
        // These statics hold the last typed credentials; clearing them leaves StoreCredentials as
        // the only source for the PIN login.
        LoginScreen.the_mail = LoginScreen.the_password = null;
        LoginScreen login = launch();
        // A stored PIN switches LoginScreen to the digit pad and hides the password login button.
        assertEquals(View.VISIBLE, login.findViewById(R.id.pin_digits).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_btn).getVisibility());
        // Typing the four digits alone starts the login; no button is pressed.
        type(login, R.id.pin_hidden_text, "2580");
        waitUntil(login::isFinishing);
        assertEquals("Maria Papadopoulou", text(follow(login, MainActivity.class), R.id.login_label));
    }

    @Test
    public void fingerprintSwitchInSettingsThenLogInWithFinger() {
        // One enrolled fingerprint and a secure keyguard are what enable the switch checked next.
        fingerprintHardware(1);
        ActivityController<ProfileSettings> settings = openProfileSettings();
        assertTrue(settings.get().findViewById(R.id.fingerprint_checkbox).isEnabled());
        click(settings.get(), R.id.fingerprint_checkbox);
        // Turning the switch on stores the user through StoreCredentials, which LoginScreen needs
        // to offer login_finger.
        assertTrue(StoreCredentials.userExists(settings.get()));

        MainActivity.user = null;
        LoginScreen login = launch();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_finger).getVisibility());
        click(login, R.id.login_finger);
        Dialog finger = ShadowDialog.getLatestDialog();
        assertTrue(finger.isShowing());
        ((ShadowFingerprintManager) Shadow.extract(login.getSystemService(FingerprintManager.class))).authenticationSucceeds();
        waitUntil(login::isFinishing);
        assertEquals("Maria Papadopoulou", text(follow(login, MainActivity.class), R.id.login_label));
    }

    // helpers, also used by LoginRulesTest

    static MainActivity logIn(String mail, String password) {
        // The credentials must be accepted: with a rejected login LoginScreen never finishes, and
        // the wait below does not end.
        LoginScreen login = launch();
        type(login, mail, password);
        click(login, R.id.login_btn);
        waitUntil(login::isFinishing);
        return follow(login, MainActivity.class);
    }

    /** LoginScreen, "without login", then the drawer footer: RegisterLoginFR. */
    static MainActivity drawerLogin() {
        LoginScreen login = launch();
        click(login, R.id.without_login);
        MainActivity main = follow(login, MainActivity.class);
        click(main, R.id.nav_footer);
        // The footer click only queues a fragment change, so the helper returns once
        // RegisterLoginFR is actually in frame_layout.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof RegisterLoginFR);
        return main;
    }

    /** Logs in, opens the profile (drawer footer) and its settings (edit button). */
    static ActivityController<ProfileSettings> openProfileSettings() {
        MainActivity main = logIn(MAIL, PASSWORD);
        click(main, R.id.nav_footer);
        // findViewById gives null until the profile is inflated, hence the null check before the
        // visibility check.
        waitUntil(() -> main.findViewById(R.id.loyaltyCard) != null  // the profile, its card loaded
                && main.findViewById(R.id.loyaltyCard).getVisibility() == View.VISIBLE);
        click(main, R.id.edit);
        // The intent is only recorded by the shadow, not run; building ProfileSettings from that
        // same intent keeps its extras, and setup runs create, start and resume.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileSettings.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileSettings.class, next).setup();
    }

    static void setPin(PinSettings pin, String digits) {
        // The first confirmPIN click moves to the confirmation field; the second only acts when
        // both entries match, as LoginRulesTest checks.
        type(pin, R.id.pin_hidden_edittext, digits);
        click(pin, R.id.confirmPIN);
        type(pin, R.id.pinConfirm_hidden_edittext, digits);
        click(pin, R.id.confirmPIN);
    }

    /** Forgot-password dialog: types the mail, presses reset, returns the toast. */
    static String reset(Activity screen, String mail) {
        // Clearing old toasts makes the wait below end on this reset's reply, not on a toast left
        // by an earlier call.
        ShadowToast.reset();
        click(screen, R.id.forgot_password);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The mail field is the view that input finds inside the dialog's custom frame.
        input(dialog).setText(mail);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static TextView input(Dialog dialog) {
        // The forgot-password dialog puts its mail field as the first child of the android custom
        // frame.
        return (TextView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
    }

    static void fingerprintHardware(int fingerprints) {
        // A count of 0 gives a sensor with no enrolled fingerprint, which LoginRulesTest uses for
        // the not-configured case.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fingers = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingers.setIsHardwareDetected(true);
        fingers.setDefaultFingerprints(fingerprints);
    }

    static void type(Activity screen, String mail, String password) {
        // LoginScreen and the drawer's RegisterLoginFR both use mail_et and password_et, so one
        // helper serves both.
        type(screen, R.id.mail_et, mail);
        type(screen, R.id.password_et, password);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
