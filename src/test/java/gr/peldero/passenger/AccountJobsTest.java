/*
 * Robolectric tests that drive the account flows against a local stub backend: log-in, the profile
 * with its picture and loyalty card, log-out, an expired session, a card download that arrives too
 * late, and saving the card to a folder picked through the documents picker. profile() walks the
 * real screens from LoginScreen to ShowUserFR and returns the MainActivity. The tests then act on
 * that activity through the inherited helpers and the Robolectric shadows.
 */
package gr.peldero.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gr.peldero.passenger.Account.RegisterLoginFR;
import gr.peldero.passenger.Account.ShowUserFR;
import gr.peldero.passenger.Fragments.MainFR;
import gr.peldero.stub.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AccountJobsTest extends AppTestBase {
    /** LoginScreen → log in → MainActivity → drawer footer → ShowUserFR, as the app goes. */
    static MainActivity profile(String mail, String password) {
        LoginScreen login = launch();
        ((EditText) login.findViewById(R.id.mail_et)).setText(mail);
        ((EditText) login.findViewById(R.id.password_et)).setText(password);
        click(login, R.id.login_btn);
        // Log-in is asynchronous; MainActivity.user becoming non-null marks that the server
        // answered.
        waitUntil(() -> MainActivity.user != null);
        MainActivity main = follow(login, MainActivity.class);
        // Both notice texts and the nodes must be loaded before the first closeNotice. closeNotice
        // fails if no notice popup is showing.
        waitUntil(() -> MainActivity.hasNodes() && !Utils.noticeEn.isEmpty() && !Utils.noticeGr.isEmpty());
        closeNotice(); // the operator's notice
        click(main, R.id.nav_footer);
        waitUntil(() -> screen(main) instanceof ShowUserFR);
        closeNotice(); // the one-time members' notice
        return main;
    }

    /**
     * Picks the last shown dialog that is still open and has the notice's positive button,
     * ignoring other dialogs. The test fails if there is none or if it stays open after the click.
     */
    private static void closeNotice() {
        Dialog notice = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.noticePopUpPositive) != null) notice = d;
        }
        assertNotNull("notice popup", notice);
        notice.findViewById(R.id.noticePopUpPositive).performClick();
        assertTrue(!notice.isShowing());
    }

    static Fragment screen(MainActivity main) {
        // The fragment currently in the main frame, which the tests use to tell screens apart.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsUserPictureAndLogsOut() {
        MainActivity main = profile("maria@example.com", "secret123");
        ImageView picture = main.findViewById(R.id.profile_image);
        // The picture loads asynchronously, and a BitmapDrawable appearing marks that loading has
        // ended.
        waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable);

        assertEquals("Maria Papadopoulou", text(main, R.id.name_tv));
        assertEquals("maria@example.com", text(main, R.id.mail_tv));
        // endsWith checks only the number, so the label text before it can differ by language.
        assertTrue(text(main, R.id.valid_points_tv).endsWith(" 120"));
        assertTrue(text(main, R.id.total_points_tv).endsWith(" 150"));
        // no network to Gravatar here: the fallback picture
        assertEquals(R.drawable.ic_account_circle_white_48dp,
                shadowOf(((BitmapDrawable) picture.getDrawable()).getBitmap()).getCreatedFromResId());

        click(main, R.id.log_out_btn);
        // Log-out brings back MainFR and the "login" label on the drawer footer; the footer then
        // leads to RegisterLoginFR instead of the profile.
        waitUntil(() -> MainActivity.user == null && screen(main) instanceof MainFR);
        assertEquals(main.getString(R.string.login), text(main, R.id.login_label));
        click(main, R.id.nav_footer);
        waitUntil(() -> !(screen(main) instanceof MainFR));
        assertTrue(screen(main) instanceof RegisterLoginFR);
    }

    @Test
    public void expiredSessionLogsOutWithMessage() {
        MainActivity main = profile("maria@example.com", "secret123");
        // the backend restarts and forgets every session
        int port = server.port();
        server.stop();
        server = BackendServer.start(port);

        // Any call that needs the session now fails, and the coupons button is used to trigger
        // one.
        click(main, R.id.mycoupons_button);
        waitUntil(() -> MainActivity.user == null && screen(main) instanceof MainFR);
        assertEquals(main.getString(R.string.login), text(main, R.id.login_label));
        assertEquals(main.getString(R.string.session_expired), message(ShadowDialog.getLatestDialog()));
        // No activity was started, so the app went back to MainFR instead of opening the coupons
        // screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Job 17: the card download of a profile the user has already left finds no profile, and is dropped. */
    @Test
    public void cardArrivingAfterTheProfileIsLeftIsDropped() {
        MainActivity main = profile("maria@example.com", "secret123");
        waitUntil(() -> main.findViewById(R.id.loyaltyCard).getVisibility() == View.VISIBLE);
        // Removing this preference key is what makes the profile download the card again.
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove("HT0000000007").apply();  // the card is due again
        List<Runnable> held = new ArrayList<>();
        // Async tasks are queued in held instead of running, so the test decides when the card
        // download completes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        click(main, R.id.nav_footer);  // the profile again: its card download is held back
        main.onBackPressed();  // the user leaves before it arrives
        // The held download runs only after the user has left the profile.
        held.forEach(Runnable::run);
        settle();
        // The late card changes nothing: the activity is finishing and no user is set.
        assertTrue(main.isFinishing());
        assertNull(MainActivity.user);
    }

    static String message(Dialog d) {
        // android.R.id.message is the message view inside an AlertDialog.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void loyaltyCardIsShownAndSavedToChosenFolder() throws Exception {
        MainActivity main = profile("maria@example.com", "secret123");
        ImageView card = main.findViewById(R.id.loyaltyCard);
        waitUntil(() -> card.getVisibility() == View.VISIBLE);
        assertNotNull(((BitmapDrawable) card.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loyaltyCardLabel).getVisibility());

        // the user chooses a folder through the system's picker (a documents provider stands in for it)
        Robolectric.buildContentProvider(Folder.class).create("test.folder");
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.folder", "root");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The bytes the app writes for the new document are captured in saved instead of a file.
        shadowOf(main.getContentResolver()).registerOutputStream(
                DocumentsContract.buildDocumentUriUsingTree(tree, "root/hellenic_train_card_HT0000000007.png"), saved);
        // Storage permissions are granted up front so no permission request interrupts the save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        click(main, R.id.loyaltyCardDownload);
        // Confirms the dialog opened by the download button, which leads to the folder picker.
        tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Hands the chosen tree back as the picker's result, as the system picker would.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));

        waitUntil(() -> main.getString(R.string.card_saved).equals(ShadowToast.getTextOfLatestToast()));
        // A PNG file starts with one signature byte followed by the letters "PNG", so bytes 1 to 3
        // show that an image was written.
        assertEquals("PNG", new String(saved.toByteArray(), 1, 3, StandardCharsets.US_ASCII));
        // The chosen folder is remembered under cardTreeUri.
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(main).getString("cardTreeUri", ""));
    }

    /** Stands in for the folder the user picks in the system's document picker. */
    public static class Folder extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every queried document exists here: the cursor echoes back the requested document
            // ID.
            MatrixCursor c = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
            c.addRow(new Object[]{DocumentsContract.getDocumentId(uri)});
            return c;
        }

        /**
         * DocumentsContract.createDocument reaches the provider through call. The answer is a
         * document URI under root/ with the requested display name, which matches the URI
         * registered for output above.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(extras.getParcelable("uri"),
                    "root/" + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return out;
        }

        /**
         * The remaining operations are not used by the save and do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
