/*
 * Drives the app from its home screen under Robolectric to check four things: the station map's
 * marker sheet and station info screen, the privacy and terms links, the screens the home buttons
 * open, and the stops of a passing train. Every test starts with home(), which enters without
 * login and waits for station nodes and notices, so later steps can rely on that data. Navigation
 * goes through the drawer's item handler or through fromHome. Each step then waits on the fragment
 * in frame_layout or on the next started activity before asserting. texts() flattens a view tree
 * into one string, so checks can search for text without knowing the layout.
 */
package gr.peldero.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import gr.peldero.passenger.Adapters.PassingTrainsAdapter;
import gr.peldero.passenger.Fragments.AboutFR;
import gr.peldero.passenger.Fragments.AmeaFR;
import gr.peldero.passenger.Fragments.MapsFR;
import gr.peldero.passenger.Fragments.SuburbanFR;
import gr.peldero.passenger.Fragments.WebViewFR;
import gr.peldero.passenger.POJOS.ThePassingTrains;
import gr.peldero.passenger.enums.ConsentType;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

/** Jobs 20 (station map, station info), 21 (privacy policy, terms) and 23 (screens opened from home). */
public class ScreensJobsTest extends AppTestBase {

    /**
     * Takes the no-login path from the login screen, and follow() yields the MainActivity that was
     * started. The wait is needed because the nodes and notices are not yet present when the
     * activity first appears, and the map and drawer checks read them.
     */
    private MainActivity home() {
        LoginScreen login = launch();
        click(login, R.id.without_login);
        MainActivity main = follow(login, MainActivity.class);
        waitUntil(() -> MainActivity.hasNodes() && !Utils.noticeEn.isEmpty());
        return main;
    }

    /**
     * Returns null while no fragment is attached, so callers that test its class with instanceof
     * or isInstance simply keep waiting.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /**
     * Passes the drawer menu's item straight to the activity's selection handler, as a tap on that
     * entry would, without opening the drawer.
     */
    private static void drawer(MainActivity main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    /** Back to the home fragment (the drawer's logo) when needed, then its button; waits for the screen. */
    private static void fromHome(MainActivity main, int button, Class<? extends Fragment> screen) {
        if (main.findViewById(button) == null)
            ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.header_im).performClick();
        // The return to home may finish after the logo click, so the button is awaited before it
        // is clicked.
        waitUntil(() -> main.findViewById(button) != null);
        click(main, button);
        // isInstance is false for null, so the wait holds until the new fragment is actually
        // attached.
        waitUntil(() -> screen.isInstance(shown(main)));
    }

    /**
     * Walks the tree depth first: a TextView gives its text plus '|', a ViewGroup the
     * concatenation of its children, and any other view an empty string. For example, a layout
     * holding TextViews "A" and "B" yields "A|B|". The separator stops neighbouring texts from
     * running together when contains() or indexOf() searches the result.
     */
    private static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // loop at once without a cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** A map marker as Google's map would hand it over (the map itself never becomes ready under Robolectric). */
    private static Marker marker(String title) {
        // The proxy answers every delegate method by its return type. String methods give the
        // title, boolean ones give false, other primitives give 0, and everything else gives null,
        // so the marker reads as the named station.
        return new Marker((zzx) Proxy.newProxyInstance(zzx.class.getClassLoader(), new Class<?>[]{zzx.class},
                (proxy, method, args) -> method.getReturnType() == String.class ? title
                        : method.getReturnType() == boolean.class ? false : method.getReturnType().isPrimitive() ? 0 : null));
    }

    @Test
    public void job20StationMapShowsOfficeHoursAndStationInfo() {
        MainActivity main = home();
        // Granted up front so the map screen starts as if the user had already allowed fine
        // location.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        drawer(main, R.id.maps);
        waitUntil(() -> shown(main) instanceof MapsFR);
        MapsFR maps = (MapsFR) shown(main);
        String larisa = main.getString(R.string.larisa);

        // The sheet is read as all text in the latest dialog's window rather than through specific
        // view ids.
        maps.onMarkerClick(marker(larisa));
        String sheet = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The flattened sheet is the failure message, so a mismatch prints what the dialog
        // actually showed.
        assertTrue(sheet, sheet.contains(larisa + " - " + main.getString(R.string.orario)) && sheet.contains("00:00 - 24:00"));

        // The info window click starts ShowStationInfo, and follow() hands back that started
        // activity so its text fields can be read.
        maps.onInfoWindowClick(marker(larisa));
        ShowStationInfo info = follow(main, ShowStationInfo.class);
        assertEquals(larisa, ((TextView) info.findViewById(R.id.ekdotirio_name)).getText().toString());
        assertEquals("00:00 - 24:00", ((TextView) info.findViewById(R.id.orario_name)).getText().toString());
    }

    @Test
    public void job21PrivacyPolicyAndTermsDocumentsOpen() {
        MainActivity main = home();
        drawer(main, R.id.privacy);
        // Waits until an activity start is recorded, then takes it off the queue, so the later
        // peek for the terms link sees only the new intent.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy URL must sit under /docs/ on the local server whose port the test base
        // holds.
        assertTrue(privacy.getDataString(), privacy.getDataString().startsWith("https://localhost:" + server.port() + "/docs/"));

        // Terms are opened through TermsHandler directly, using the TERMS consent type's code.
        new TermsHandler(main).getTermsORPrivacy(ConsentType.TERMS.getType());
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        String terms = shadowOf(main).getNextStartedActivity().getDataString();
        // The terms link must differ from the privacy link, so the two consent types cannot
        // resolve to one document.
        assertTrue(terms, terms.contains("/docs/") && !terms.equals(privacy.getDataString()));
        // The whole string must be the two accepted-version parameters, each with one or more word
        // characters, e.g. "&accepted_terms_version=3&accepted_privacy_version=2".
        assertTrue(new TermsHandler(main).getRDR().matches("&accepted_terms_version=\\w+&accepted_privacy_version=\\w+"));
    }

    @Test
    public void job23HomeOpensSuburbanAccessibilityWebsiteAndAbout() {
        MainActivity main = home();
        // The toolbar title view outlives fragment changes, so this one reference checks each
        // screen's title.
        TextView title = main.findViewById(R.id.toolbar_title);

        fromHome(main, R.id.main_suburban_btn, SuburbanFR.class);

        fromHome(main, R.id.main_amea_btn, AmeaFR.class);
        assertEquals(main.getString(R.string.amea), title.getText().toString());
        ((TextView) main.findViewById(R.id.lost_name_et)).setText("Maria");
        ((TextView) main.findViewById(R.id.lost_embark_station)).setText("ATHENS");
        // Sending the form starts a mail intent. The checks cover its action, the amea_mail
        // recipient and the typed name and station under English labels in the body.
        click(main, R.id.send);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(R.string.amea_mail), mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Name: Maria") && body.contains("Departure station: ATHENS"));

        fromHome(main, R.id.main_web_btn, WebViewFR.class);
        assertEquals(main.getString(R.string.our_website), title.getText().toString());
        WebView web = main.findViewById(R.id.the_webview);
        // The shadow records the last URL given to the WebView, so the check needs no real page
        // load.
        assertEquals(main.getString(R.string.website_url), shadowOf(web).getLastLoadedUrl());

        fromHome(main, R.id.main_about_btn, AboutFR.class);
        // Only the action of the intent started by the about text is checked.
        click(main, R.id.about_tv);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void job23PassingTrainOpensItsStops() {
        MainActivity main = home();
        ArrayList<ThePassingTrains> trains = new ArrayList<>();
        trains.add(new ThePassingTrains("09:28", "50", "ΑΘΗΝ", "ΘΕΣΣ", "07:20", "12:45", "-"));
        trains.add(new ThePassingTrains("11:23", "51", "ΘΕΣΣ", "ΑΘΗΝ", "08:10", "13:35", "5'"));
        // The list is built by hand and placed in frame_layout, so the adapter's row click is
        // tested without the screen that normally hosts it.
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        list.setAdapter(new PassingTrainsAdapter(main, trains, "20270101"));
        ((FrameLayout) main.findViewById(R.id.frame_layout)).addView(list);
        // A RecyclerView creates no child views until it is measured and laid out, and getChildAt
        // would return null without this pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Clicks the second row. The stop checks below treat it as train 51, from ΘΕΣΣ to ΑΘΗΝ.
        list.getChildAt(1).performClick();

        ShowPassingTrain stops = follow(main, ShowPassingTrain.class);
        RecyclerView rv = stops.findViewById(R.id.passing_train_stops_rv);
        // The stops screen's list needs its own layout pass before texts() can find any rows in
        // it.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        assertEquals(6, rv.getAdapter().getItemCount()); // header and the five stops of train 51
        String rows = texts(rv);
        // Checks that the stop names appear in the order THESSALONIKI, LARISSA, ATHENS within the
        // flattened row text.
        assertTrue(rows, rows.indexOf("THESSALONIKI") < rows.indexOf("LARISSA") && rows.indexOf("LARISSA") < rows.indexOf("ATHENS"));
    }
}
