/*
 * Checks the no-login start. From the login screen, home must show MainFR in frame_layout, at
 * least eight departure nodes, the drawer footer with the login label, and a dialog left showing.
 * Nodes, notices and that dialog appear after the activity, so the test waits for all three before
 * asserting.
 */
package gr.peldero.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gr.peldero.passenger.Fragments.MainFR;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

    @Test
    public void withoutLoginOpensHomeWithDrawerAndNotices() {
        LoginScreen login = launch();
        click(login, R.id.without_login);
        MainActivity main = follow(login, MainActivity.class);
        waitUntil(() -> MainActivity.hasNodes() && !Utils.noticeEn.isEmpty() && ShadowDialog.getLatestDialog() != null);

        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        assertTrue(home instanceof MainFR);
        assertTrue(MainActivity.depNodes.size() >= 8);
        assertNotNull(main.findViewById(R.id.nav_footer));
        assertEquals(main.getString(R.string.login), ((TextView) main.findViewById(R.id.login_label)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
