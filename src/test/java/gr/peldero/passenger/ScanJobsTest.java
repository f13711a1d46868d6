/*
 * Runs Robolectric tests of reading a ticket's QR code and of the saved-tickets screen. Tickets
 * are bought on the server through TicketsJobsTest's helpers, and their QR texts are stored by
 * handing them to MainActivity as scan results. The tests then check the tabs and the ticket
 * screen. Each test calls home before the app makes any request: it repoints the app's shared
 * Retrofit at this test's server and runs its callbacks on the main thread. addToCalendar and
 * print replace the calendar provider and the print system service, so a ticket screen's popup
 * actions can be checked.
 */
package gr.peldero.passenger;

import static gr.peldero.passenger.TicketsJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.hardware.Camera;
import android.os.*;
import android.print.*;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import gr.peldero.passenger.Adapters.PrintTicketAdapter;
import gr.peldero.passenger.Fragments.LocalTicketsFR;
import gr.peldero.passenger.scanner.ScannerActivity;

import java.lang.reflect.Proxy;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 19 (scan a ticket's QR) and 12 (saved tickets) with their rules; the calendar and print stand-ins. */
public class ScanJobsTest extends AppTestBase {

    /**
     * Follows the whole scan path: the camera delivers one frame showing the QR, and the scanner
     * finishes with its text. MainActivity then stores the ticket and offers to show it, and the
     * test checks the shown ticket's QR, its calendar entry and its print.
     */
    @Test
    public void scanATicketsQrStoresAndShowsItWithCalendarAndPrint() throws Exception {
        // buy returns the bought tickets as JSON; passbook turns the first one into its QR text.
        String payload = passbook(server, buy(server, "Maria Papadopoulou").getJSONObject(0));
        MainActivity main = home();
        // Camera permission lets ScannerActivity open its camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        drawer(main, R.id.ticket_scan);
        // Kept so the scanner's result can be returned against this request.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        ScannerActivity scanner = follow(main, ScannerActivity.class);
        // The scanner's private camera field gives the camera whose preview callback is fed below.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        // One preview frame with the QR drawn at the preview's size; decoding it finishes the
        // scanner.
        shadowOf(camera).invokePreviewCallback(nv21(payload, camera.getParameters().getPreviewSize()));
        assertTrue(scanner.isFinishing());
        // Robolectric does not pass results between activities by itself, so the scanner's result
        // code and intent are delivered to MainActivity here.
        shadowOf(main).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        tap(storedDialog(main).getButton(DialogInterface.BUTTON_POSITIVE));  // "show me"
        ScannedTicketActivity shown = follow(main, ScannedTicketActivity.class);
        // One scanned ticket gives one page.
        assertEquals(1, ((ViewPager) shown.findViewById(R.id.scanned_ticket_viewpager)).getAdapter().getCount());
        // The QR drawn on the ticket page must decode back to the exact scanned text.
        assertEquals(payload, decode(shownPage(shown).getView().findViewById(R.id.qr)));
        assertEquals(1, new DatabaseNew(main).getTicketsNumber());
        // The calendar title and the print name both come from the popup on the settings icon.
        assertEquals("Train trip from LARISSA", addToCalendar(shown, R.id.scanned_ticket_settings).getAsString("title"));
        assertTrue(print(shown, R.id.scanned_ticket_settings).endsWith(" 50.pdf"));
    }

    /**
     * A QR text changed in one character is refused, and scanning a ticket that is already stored
     * stores nothing more.
     */
    @Test
    public void forgedQrIsRefusedAndAStoredTicketIsNotStoredTwice() throws Exception {
        String payload = passbook(server, buy(server, "Maria Papadopoulou").getJSONObject(0));
        MainActivity main = home();
        // Changes only the last character, always to a different one: a text ending in 7 ends in
        // 0, and one ending in 0 ends in 1.
        scanned(main, payload.substring(0, payload.length() - 1) + (payload.endsWith("0") ? "1" : "0"));
        // The server does not recognise the changed text; the toast says so and nothing is stored.
        waitUntil(() -> main.getString(R.string.ticket_scanned_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, new DatabaseNew(main).getTicketsNumber());
        save(main, payload);
        // Scanning the stored text again gives ticket_already_scanned and leaves one ticket.
        scanned(main, payload);
        waitUntil(() -> main.getString(R.string.ticket_already_scanned).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new DatabaseNew(main).getTicketsNumber());
    }

    /**
     * Two stored tickets fill the active tab while the inactive tab shows its empty view, and
     * tapping a row opens that ticket with its QR.
     */
    @Test
    public void savedTicketsListAndATicketWithItsQr() throws Exception {
        JSONArray bought = buy(server, "Maria Papadopoulou", "Eleni Papadopoulou");
        MainActivity main = home();
        save(main, passbook(server, bought.getJSONObject(0)), passbook(server, bought.getJSONObject(1)));
        drawer(main, R.id.tickets);
        RecyclerView active = tab(main, 0).getView().findViewById(R.id.tickets_rv);
        assertEquals(2, active.getAdapter().getItemCount());
        View row = row(active, 1);
        // Row 1 holds the second ticket bought; its name and departure station are joined with a
        // space for one comparison.
        assertEquals("Eleni Papadopoulou LARISSA", text(row, R.id.ticket_row_name) + " " + text(row, R.id.ticket_row_from));
        assertEquals(View.VISIBLE, tab(main, 1).getView().findViewById(R.id.no_tickets).getVisibility());
        row.performClick();
        ScannedTicketActivity shown = follow(main, ScannedTicketActivity.class);
        assertEquals(passbook(server, bought.getJSONObject(1)), decode(shownPage(shown).getView().findViewById(R.id.qr)));
        // A ticket for a coming day is not stamped expired.
        assertEquals(View.GONE, shown.findViewById(R.id.expired).getVisibility());
    }

    /**
     * Moving one ticket's departure to yesterday puts it in the inactive tab, stamped expired and
     * without the settings icon.
     */
    @Test
    public void savedTicketsOfPastDaysAreInactiveAndStampedExpired() throws Exception {
        JSONArray bought = buy(server, "Maria Papadopoulou", "Eleni Papadopoulou");
        MainActivity main = home();
        save(main, passbook(server, bought.getJSONObject(0)), passbook(server, bought.getJSONObject(1)));
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);  // no past trip can be bought
        // Edits the stored row directly, matched by the first ticket's serial in the SN column;
        // the yyyyMMdd date goes in unquoted, as digits.
        new DatabaseNew(main).getWritableDatabase().execSQL("UPDATE tickets SET depart_date=" + yesterday + " WHERE SN=" + bought.getJSONObject(0).getInt("serial"));
        drawer(main, R.id.tickets);
        // The untouched ticket stays the only active one.
        assertEquals(1, ((RecyclerView) tab(main, 0).getView().findViewById(R.id.tickets_rv)).getAdapter().getItemCount());
        RecyclerView inactive = tab(main, 1).getView().findViewById(R.id.tickets_rv);
        assertEquals(1, inactive.getAdapter().getItemCount());
        assertEquals("Maria Papadopoulou", text(row(inactive, 0), R.id.ticket_row_name));
        row(inactive, 0).performClick();
        ScannedTicketActivity shown = follow(main, ScannedTicketActivity.class);
        assertEquals(View.VISIBLE, shownPage(shown).getView().findViewById(R.id.expired).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.scanned_ticket_settings).getVisibility());
    }

    /**
     * Repoints the app's static Retrofit before any request is made, then starts the app without
     * login and returns its MainActivity.
     */
    private MainActivity home() throws Exception {
        // ServiceGenerator builds its Retrofit once per JVM from passenger.qr.url: point it at this test's stand-in. Off a device
        // (java.vm.name is not Dalvik) Retrofit also answers on OkHttp's thread: give it the main thread, as on a device.
        Object retrofit = ReflectionHelpers.getStaticField(Class.forName("gr.peldero.passenger.retrofit.ServiceGenerator"), "retrofit");
        Executor mainThread = r -> new Handler(Looper.getMainLooper()).post(r);
        // The base URL becomes the server's QR endpoint for this test.
        ReflectionHelpers.setField(retrofit, "baseUrl", HttpUrl.get(server.qrUrl()));
        // Replaces the call adapter factories with one DefaultCallAdapterFactory that uses the
        // main-thread executor, so callbacks run on the main looper that the tests idle.
        ReflectionHelpers.setField(retrofit, "callAdapterFactories", Collections.singletonList(ReflectionHelpers.callConstructor(
                Class.forName("retrofit2.DefaultCallAdapterFactory"), ReflectionHelpers.ClassParameter.from(Executor.class, mainThread))));
        ((Map<?, ?>) ReflectionHelpers.getField(retrofit, "serviceMethodCache")).clear();
        LoginScreen login = launch();
        click(login, R.id.without_login);
        return follow(login, MainActivity.class);
    }

    /**
     * Selects a drawer item, then advances the main looper by 600 ms so work posted with a delay
     * up to that has run.
     */
    private static void drawer(MainActivity main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** What ScannerActivity hands back to MainActivity for a QR text it read. */
    private static void scanned(MainActivity main, String text) {
        // Calls onActivityResult directly with RESULT_OK and the text under SCAN_RESULT, skipping
        // the camera and the scanner.
        main.onActivityResult(9, Activity.RESULT_OK, new Intent().putExtra(ScannerActivity.SCAN_RESULT, text));
    }

    /** Stores tickets by scanning their QR texts ("not now" to showing them). */
    private static void save(MainActivity main, String... payloads) {
        // Each dialog is answered before the next text is scanned, so every ticket is stored in
        // turn.
        for (String payload : payloads) {
            scanned(main, payload);
            tap(storedDialog(main).getButton(DialogInterface.BUTTON_NEGATIVE));
        }
    }

    /** TicketScanner's "stored ticket" dialog while it shows. */
    private static AlertDialog storedDialog(MainActivity main) {
        // A one-element array, because the lambda cannot assign a local variable.
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {
            // Only a dialog that is still showing and whose message equals ticket_downloaded
            // counts; a later match replaces an earlier one.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                View message = d.findViewById(android.R.id.message);
                if (d.isShowing() && message != null && text(message.getRootView(), android.R.id.message).equals(main.getString(R.string.ticket_downloaded))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A camera preview frame (NV21: luminance, then neutral chroma) that shows the QR code of a text. */
    private static byte[] nv21(String text, Camera.Size size) throws Exception {
        // For a 640 by 480 preview, the QR is a 480-pixel square in the top-left corner and the
        // frame holds 640 * 480 * 3 / 2 = 460800 bytes.
        int w = size.width, h = size.height;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(w, h), Math.min(w, h));
        // NV21 is a full luminance plane of w * h bytes followed by interleaved chroma, each at a
        // quarter of the resolution, w * h / 2 bytes in all.
        byte[] frame = new byte[w * h * 3 / 2];
        // Filling with 128 leaves the chroma neutral; the loop below overwrites the luminance
        // plane.
        Arrays.fill(frame, (byte) 128);
        // Pixel i lies at column i % w and row i / w. Dark modules become 0, and every other
        // pixel, including the area beside the code, becomes 255.
        for (int i = 0; i < w * h; i++) frame[i] = i % w < qr.getWidth() && i / w < qr.getHeight() && qr.get(i % w, i / w) ? 0 : (byte) 255;
        return frame;
    }

    private static Fragment shownPage(ScannedTicketActivity shown) {
        // Waits until the ticket screen has a fragment and returns the first one, the page of the
        // shown ticket.
        waitUntil(() -> !shown.getSupportFragmentManager().getFragments().isEmpty());
        return shown.getSupportFragmentManager().getFragments().get(0);
    }

    /** A tab of the saved tickets (0 active, 1 inactive). */
    private static Fragment tab(MainActivity main, int position) {
        Fragment[] found = new Fragment[1];
        // Waits for the LocalTicketsFR whose position argument matches and whose view has been
        // created.
        waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof LocalTicketsFR && f.getArguments().getInt("position") == position && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Grants calendar access, adds the trip from a ticket screen's popup; returns the event CalendarEventActivity inserted. */
    static ContentValues addToCalendar(Activity activity, int icon) {
        // Registers the calendar provider under com.android.calendar, the value of
        // CalendarContract.AUTHORITY. Setup empties its events, so get(0) below is this trip.
        Robolectric.setupContentProvider(PaymentJobsTest.Calendar.class, "com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Opens the popup from the given icon and picks its calendar item; CalendarEventActivity
        // then does the insert.
        popup(activity, icon, R.id.calendar_icon);
        follow(activity, CalendarEventActivity.class);
        // The trip_added_calendar toast confirms the insert.
        assertEquals(activity.getString(R.string.trip_added_calendar), ShadowToast.getTextOfLatestToast());
        return PaymentJobsTest.Calendar.events.get(0);
    }

    /** Prints from a ticket screen's popup to a stand-in print service; lays the document out as the print dialog would. */
    static String print(Activity activity, int icon) throws Exception {
        List<Object[]> jobs = new ArrayList<>();
        // Two fields of the PrintManager are set by reflection, so its print call reaches the
        // proxy built below.
        Object pm = activity.getSystemService(Context.PRINT_SERVICE);
        ReflectionHelpers.setField(pm, "mContext", activity);  // a device's is the activity, Robolectric's the application
        // The proxy records the arguments of print and answers null to every call. args[0] is the
        // job name, and args[1] holds the document adapter in mDocumentAdapter.
        ReflectionHelpers.setField(pm, "mService", Proxy.newProxyInstance(IPrintManager.class.getClassLoader(), new Class<?>[]{IPrintManager.class},
                (proxy, method, args) -> method.getName().equals("print") && jobs.add(args) ? null : null));
        popup(activity, icon, R.id.print_icon);
        assertEquals(activity.getString(R.string.app_name_cap) + " " + activity.getString(R.string.ticket), jobs.get(0)[0]);
        PrintDocumentAdapter adapter = ReflectionHelpers.getField(jobs.get(0)[1], "mDocumentAdapter");
        assertTrue(adapter instanceof PrintTicketAdapter);
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // Lays the ticket out on A4 without margins at 300 dpi, with no previous attributes and no
        // extras, as a print dialog would.
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300)).build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override public void onLayoutFinished(PrintDocumentInfo i, boolean changed) { info[0] = i; }
                }, null);
        // info is read right after onLayout, so the adapter must report its layout before
        // returning; one page is expected.
        assertEquals(1, info[0].getPageCount());
        return info[0].getName();
    }
}
