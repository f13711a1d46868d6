/*
 * Covers the signed-in user's ticket screens. Tickets are bought on the backend through raw HTTP
 * calls, then opened in ShowMyTickets and ShowAccountTicket to check the QR, passbook file, saved
 * copy, calendar entry, print name, trip tracking, and the expired and cancelled tabs. buy() and
 * passbook() call the server directly through post(), which carries the session cookie between
 * calls in a one-element array. myTickets() reaches the list through the UI, so purchases must
 * come before it for the list to show them. Folder acts as the document tree the user picks and
 * keeps the written file in a static field that the test unzips.
 */
package gr.peldero.passenger;

import static gr.peldero.passenger.ScanJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import gr.peldero.passenger.Account.*;
import gr.peldero.stub.BackendServer;

import java.io.*;
import java.net.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.zip.ZipInputStream;

import org.json.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** Job 16 (my purchased tickets) and the account tickets' states; helpers shared with ScanJobsTest. */
public class TicketsJobsTest extends AppTestBase {

    @Test
    public void myPurchasedTicketsQrPassbookSaveCalendarPrintTrack() throws Exception {
        // One purchase for two passengers; index 1 is the second passenger's ticket, the one
        // opened below.
        JSONObject eleni = buy(server, "Maria Papadopoulou", "Eleni Papadopoulou").getJSONObject(1);
        // This server text is what the QR must decode to and what the passbook's pass.json must
        // contain.
        String payload = passbook(server, eleni);
        ShowMyTickets list = myTickets();
        RecyclerView rv = list.findViewById(R.id.tickets_rv);
        // The active list holds exactly the two tickets just bought.
        assertEquals(2, rv.getAdapter().getItemCount());
        // row() binds position 1 into a fresh holder, so its views exist without a layout pass of
        // the list.
        View row = row(rv, 1);
        assertEquals("Eleni Papadopoulou LARISSA", text(row, R.id.ticket_row_name) + " " + text(row, R.id.ticket_row_from));
        row.performClick();
        ShowAccountTicket ticket = follow(list, ShowAccountTicket.class);
        ImageView qr = ticket.findViewById(R.id.qr);
        // The QR bitmap arrives after the screen is shown, so decoding waits for a drawable.
        waitUntil(() -> qr.getDrawable() != null);
        assertEquals(payload, decode(qr));
        // The id field shows id/code, where code is the four-digit validation code buy() stored,
        // e.g. id 42 with code 0007 gives "42/0007".
        assertEquals(eleni.getInt("id") + "/" + eleni.getString("code"), text(qr.getRootView(), R.id.webticket_id));

        // passbook: the user grants storage and picks a folder; the .pkpass file is written there
        Robolectric.setupContentProvider(Folder.class, "test.docs");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ShowAccountTicket.PERMISSIONS_EXTERNAL_STORAGE);
        // Calls the permission result handler directly with both results 0, which is
        // PERMISSION_GRANTED, as the system would after the user allows.
        ticket.onRequestPermissionsResult(ShowAccountTicket.REQUEST_EXTERNAL_PERMISSION_CODE, ShowAccountTicket.PERMISSIONS_EXTERNAL_STORAGE, new int[]{0, 0});
        // The positive button of the dialog that follows leads on to the folder picker.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Intent pick = shadowOf(ticket).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Returns the picked tree to the activity as the document picker would.
        shadowOf(ticket).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.docs/tree/root")));
        popup(ticket, R.id.download_im, R.id.passbook);
        // Waits until the latest toast is the saved message, since the file is only complete after
        // that.
        waitUntil(() -> ticket.getString(R.string.passbook_saved_selected).equals(ShadowToast.getTextOfLatestToast()));
        // A .pkpass is a zip whose first entry here must be pass.json. The \A delimiter makes
        // Scanner return the rest of the stream as one token.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(Folder.file))) {
            assertEquals("pass.json", zip.getNextEntry().getName());
            assertTrue(new Scanner(zip, "UTF-8").useDelimiter("\\A").next().contains(payload));
        }

        // save to the saved tickets (the first time after an info dialog)
        popup(ticket, R.id.download_im, R.id.save_im);
        // Confirms the info dialog, after which the ticket is stored in the local database and a
        // toast is shown.
        tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(ticket.getString(R.string.ticket_downloaded), ShadowToast.getTextOfLatestToast());
        // The stored copy is found by the ticket's serial, and its binary must equal the QR
        // payload.
        assertEquals(payload, new DatabaseNew(ticket).getTicketForSerial(eleni.getInt("serial")).getBinary());

        // calendar (the leg's departure 11:05 Athens time), print, track the trip
        assertEquals(LocalDate.now().plusDays(3).atTime(11, 5).atZone(ZoneId.of("Europe/Athens")).toInstant().toEpochMilli(),
                (long) addToCalendar(ticket, R.id.download_im).getAsLong("dtstart"));
        // The print name is the app name, ticket id, day with US English month names, and train
        // number, then ".pdf".
        String day = LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.US));
        assertEquals(ticket.getString(R.string.app_name_cap) + " " + eleni.getInt("id") + " " + day + " 50.pdf", print(ticket, R.id.download_im));
        tap(ticket.findViewById(R.id.tract_trip));
        TrackTrip track = follow(ticket, TrackTrip.class);
        assertEquals("LARISSA – THESSALONIKI", text(track.getWindow().getDecorView(), R.id.track_trip_route));
        ListAdapter stops = ((ListView) track.findViewById(R.id.track_trip_stops)).getAdapter();
        assertEquals("LARISSA KATERINI THESSALONIKI", stops.getItem(0) + " " + stops.getItem(1) + " " + stops.getItem(2));

        // the phone turned: the screen is made again from the same intent and keeps its active tickets
        ShowMyTickets turned = Robolectric.buildActivity(ShowMyTickets.class, list.getIntent()).setup().get();
        // The recreated screen fills its list after setup, so the check waits for the list view
        // first.
        waitUntil(() -> turned.findViewById(R.id.tickets_rv) != null);
        assertEquals(2, ((RecyclerView) turned.findViewById(R.id.tickets_rv)).getAdapter().getItemCount());
    }

    @Test
    public void expiredAndCancelledTabsListEarlierTicketsAndOpenThem() throws Exception {
        ShowMyTickets list = myTickets();
        // maria's trip of 14/10/2025 (train 50) has expired: its screen is stamped, with its QR and no download menu
        View past = row(tab(list, 1), 0);
        assertEquals("50 Maria Papadopoulou", text(past, R.id.ticket_row_train) + " " + text(past, R.id.ticket_row_name));
        past.performClick();
        ShowAccountTicket expired = follow(list, ShowAccountTicket.class);
        // Waiting for the QR drawable shows that the expired screen still renders its code.
        waitUntil(() -> ((ImageView) expired.findViewById(R.id.qr)).getDrawable() != null);
        assertEquals(View.VISIBLE, expired.findViewById(R.id.expired).getVisibility());
        assertEquals(View.GONE, expired.findViewById(R.id.download_im).getVisibility());
        // her ticket for train 51 was cancelled: its screen shows no QR
        View gone = row(tab(list, 2), 0);
        assertEquals("51", text(gone, R.id.ticket_row_train));
        gone.performClick();
        ShowAccountTicket cancelled = follow(list, ShowAccountTicket.class);
        ImageView qr = cancelled.findViewById(R.id.qr);
        // The name field is set once the cancelled ticket has loaded, which shows the screen has
        // its data even though no QR is drawn.
        waitUntil(() -> "Maria Papadopoulou".equals(text(qr.getRootView(), R.id.name)));
        // settle() is called before the QR checks so they see the screen after loading has ended.
        settle();
        assertEquals(View.GONE, qr.getVisibility());
        // The view keeps a BitmapDrawable with no bitmap, so no QR was rendered for this ticket.
        assertNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }

    /** Selects a tab of "my tickets" and waits for its list, which must hold one ticket. */
    private static RecyclerView tab(ShowMyTickets list, int position) {
        ((TabLayout) list.findViewById(R.id.ticket_tabs)).getTabAt(position).select();
        // Accepts only the fragment whose "position" argument matches the chosen tab and whose
        // view exists. Otherwise the previous tab's fragment, still in tab_content, would be taken
        // for the new one.
        waitUntil(() -> {
            androidx.fragment.app.Fragment f = list.getSupportFragmentManager().findFragmentById(R.id.tab_content);
            return f != null && f.getArguments().getInt("position") == position && f.getView() != null;
        });
        RecyclerView rv = list.getSupportFragmentManager().findFragmentById(R.id.tab_content).getView().findViewById(R.id.tickets_rv);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(1, rv.getAdapter().getItemCount());
        return rv;
    }

    /** Logs in on LoginScreen, opens the profile (drawer footer), then "my tickets". */
    private ShowMyTickets myTickets() {
        LoginScreen login = launch();
        ((TextView) login.findViewById(R.id.mail_et)).setText("maria@example.com");
        ((TextView) login.findViewById(R.id.password_et)).setText("secret123");
        click(login, R.id.login_btn);
        // Login starts MainActivity only after the server replies, hence the wait before follow().
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = follow(login, MainActivity.class);
        click(main, R.id.nav_footer);
        // The footer opens the profile fragment, whose button leads on to the tickets list.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ShowUserFR);
        main.findViewById(R.id.mytickets_button).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return follow(main, ShowMyTickets.class);
    }

    /** Buys tickets of train 50 ΛΑΡΣ→ΘΕΣΣ in three days as maria, paid by vouchers, with the stand-in's purchase calls. */
    static JSONArray buy(BackendServer server, String... names) throws Exception {
        // A one-element array lets post() hand the login's session cookie back to the later calls.
        String[] cookie = new String[1];
        post(server, "&c=b.access&op=login&username=maria@example.com&password=secret123", cookie);
        // day is three days ahead in BASIC_ISO_DATE form (yyyyMMdd); leg is the prefix shared by
        // the fields of the single trip part.
        String day = LocalDate.now().plusDays(3).format(DateTimeFormatter.BASIC_ISO_DATE), leg = "&trip[parts][mtv][0]";
        // The prepare call carries the train number, both dates, the from and to station codes,
        // payment by vouchers instead of card, and three voucher numbers.
        String b = leg + "[treno]=50" + leg + "[ddro]=" + day + leg + "[date1]=" + day + leg + "[apo]=%CE%9B%CE%91%CE%A1%CE%A3" + leg
                + "[ews]=%CE%98%CE%95%CE%A3%CE%A3&payment[payby][card]=0&payment[payby][vouchers]=1&payment[vouchers][]=100000000000000017"
                + "&payment[vouchers][]=100000000000000025&payment[vouchers][]=100000000000000041&c=b.wt_issuer&op=rdr_prepare";
        // Each passenger adds a URL-encoded name, where a space becomes '+', and an ekpt of 1
        // under its index.
        for (int i = 0; i < names.length; i++) b += "&people[" + i + "][name]=" + URLEncoder.encode(names[i], "UTF-8") + "&people[" + i + "][ekpt]=1";
        // Prepare returns a batch_id, and finalize with that id returns the sold tickets and the
        // batch's validation_code.
        String batch = new JSONObject(post(server, b, cookie)).getJSONObject("data").getString("batch_id");
        JSONObject data = new JSONObject(post(server, "&c=b.wt_issuer&op=rdr_finalize&batch_id=" + batch, cookie)).getJSONObject("data");
        JSONArray tickets = data.getJSONArray("tickets");
        // Each ticket gets the validation code zero-padded to four digits as "code", e.g. 7
        // becomes "0007". passbook() and the ticket screen check use this code.
        for (int i = 0; i < tickets.length(); i++) tickets.getJSONObject(i).put("code", String.format("%04d", data.getInt("validation_code")));
        return tickets;
    }

    /** The QR text the stand-in gives for a sold ticket (the passbook type=string call). */
    static String passbook(BackendServer server, JSONObject t) throws Exception {
        // A null cookie array makes the call without any session.
        return post(server, "&c=passbook&op=get&type=string&webticket_id=" + t.getInt("id") + "&key=" + t.getString("code"), null);
    }

    private static String post(BackendServer server, String body, String[] cookie) throws Exception {
        // Every call posts to the backend URL with platform and version query parameters; the body
        // names the operation.
        HttpURLConnection c = (HttpURLConnection) new URL(server.backendUrl() + "?client_platform=android&client_version=1").openConnection();
        c.setDoOutput(true);
        if (cookie != null && cookie[0] != null) c.setRequestProperty("Cookie", cookie[0]);
        // Every body ends with "&lang=en", written before any header is read.
        c.getOutputStream().write((body + "&lang=en").getBytes("UTF-8"));
        // Reading a header sends the request, so the body must already be written. Only the
        // name=value part before the first ';' is kept, e.g. "SID=abc; Path=/" gives "SID=abc".
        if (cookie != null && c.getHeaderField("Set-Cookie") != null) cookie[0] = c.getHeaderField("Set-Cookie").split(";")[0];
        // Returns the whole reply body as one string.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Opens a ticket screen's popup menu from its icon and clicks an entry. */
    static void popup(Activity activity, int icon, int entry) {
        tap(activity.findViewById(icon));
        // The popup is taken as the application's latest popup window, so it must be the one the
        // tap just opened.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row a list shows at a position, bound by the app's own adapter. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView rv, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        // createViewHolder and bindViewHolder run the adapter's own create and bind for that
        // position's view type. The returned view is not attached to rv.
        RecyclerView.ViewHolder holder = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Reads the QR code an ImageView shows. */
    static String decode(ImageView view) throws Exception {
        // Copies the bitmap's ARGB pixels into an array so ZXing can build a luminance source from
        // them.
        Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        // PURE_BARCODE tells ZXing the image holds only the code, so it decodes without searching
        // for it in a larger picture.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** A folder picked in the system's document picker; the file written into it lands in {@link #file}. */
    public static class Folder extends ContentProvider {
        /**
         * Static so the test can read what the provider instance wrote; it is set in onCreate.
         */
        static File file;

        @Override public boolean onCreate() {
            file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
            // Deletes any file left by an earlier run so the checks read only this run's output.
            // The "|| true" makes onCreate return true whatever delete reports.
            return file.delete() || true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any query gets one row holding 1 in its single requested column.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{1L});
            return c;
        }

        @Override public Bundle call(String method, String arg, Bundle in) {
            Bundle out = new Bundle();
            // Whatever method is called, the reply's "uri" names a document under the picked tree,
            // built from the _display_name passed in.
            out.putParcelable("uri", Uri.parse("content://test.docs/tree/root/document/" + in.getString("_display_name")));
            return out;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same file, write-only, and creates it if absent.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
