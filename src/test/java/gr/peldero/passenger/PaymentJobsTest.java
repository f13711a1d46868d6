/*
 * Runs end-to-end Robolectric tests of buying tickets. Each test opens the payment screen through
 * PaymentRulesTest.openPayment, drives a card or PayPal purchase against the server the tests talk
 * to, and checks what the app shows, what it stores in DatabaseNew and what it adds to the
 * calendar. On the card path, payByCard fills the billing dialog and the test follows the started
 * gateway activity. The test then marks the batch paid on the server and replays the bank's
 * redirect with gatewayReturns. PaymentRulesTest and ScanJobsTest import the static helpers here,
 * and the nested Calendar provider keeps inserted events in a static list that each provider setup
 * empties.
 */
package gr.peldero.passenger;

import static gr.peldero.passenger.PaymentRulesTest.loginFromPayment;
import static gr.peldero.passenger.PaymentRulesTest.openPayment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import gr.peldero.passenger.Fragments.MyLocalTicketsFR;
import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.stub.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class PaymentJobsTest extends AppTestBase {

    /** Job 10: costs, login from the payment screen, card through the gateway page, bought tickets, calendar. */
    @Test
    public void payByCardAfterLoginShowsBoughtTicketsStoresThemAndAddsCalendarEntry() {
        // Turns on automatic calendar entries: with this preference set, the test expects one
        // event after paying. paidRetryKeepsOneRowATicketAndRemindMeAddsTheTrip does not set it
        // and expects none until onRemindMe.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("addTripToCalendar", true).apply();
        // Grants calendar permissions up front so the app's permission check passes before it
        // writes to the provider registered next.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Registers the nested Calendar provider under the calendar authority; its onCreate
        // empties the shared events list, so the count checked below starts at zero.
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);

        // Sets up a one-way purchase for two passengers, neither a loyalty member.
        WebPayment pay = openPayment(false, "Anna Ioannou", "Petros Ioannou");
        // Builds the expected total with the app's own formatter, so only the amount is compared.
        // The one-passenger voucher test reports 16.78, and two passengers at 16.78 each give
        // 33.56.
        assertEquals(Utils.getFormattedPrice(33.56, true), text(pay, R.id.total_cost));
        // The passenger list has one adapter row for each passenger passed in the intent.
        assertEquals(2, ((RecyclerView) pay.findViewById(R.id.rv_passengers)).getAdapter().getItemCount());
        loginFromPayment(pay);
        // A successful login from the payment screen hides its login icon.
        assertEquals(View.GONE, pay.findViewById(R.id.login_icon).getVisibility());

        // The card path: billing dialog, then the gateway activity started after prepare answers.
        AlphaBankCredit bank = toGateway(pay);
        // The batch id travels in the gateway intent's tickets; prepare has already saved it as
        // the first unfinished batch, before any payment.
        String batch = batchOf(bank);
        assertEquals(batch, new DatabaseNew(bank).getNonFinalizedBatches().get(0).getReservation_server_id());
        // The server must hold the batch as paid before the redirect, because the finalize the
        // return triggers reports failure for an unpaid batch.
        server.markPaid(batch);
        // Replays the bank sending the browser back with result pay.
        gatewayReturns(bank, batch, "pay");

        RecyclerView bought = bank.findViewById(R.id.show_form_rv);
        // Finalize answers asynchronously; the bought list gets its adapter only once the tickets
        // have arrived.
        waitUntil(() -> bought.getAdapter() != null);
        assertEquals(2, bought.getAdapter().getItemCount());
        List<TheTickets> stored = new DatabaseNew(bank).getTicketsForAdapter();
        assertEquals(2, stored.size());
        // Each stored ticket must also have its binary saved, looked up by its serial number.
        for (TheTickets t : stored) assertTrue(new DatabaseNew(bank).TicketHasBinary(t.getSn()));
        assertEquals(1, Calendar.events.size());
        // openPayment searches three days ahead. The expected start is 07:20 on that day in Athens
        // time, in epoch milliseconds as DTSTART holds it.
        long departs = LocalDate.now().plusDays(3).atTime(7, 20).atZone(ZoneId.of("Europe/Athens")).toInstant().toEpochMilli();
        assertEquals(departs, (long) Calendar.events.get(0).getAsLong(CalendarContract.Events.DTSTART));
    }

    /** Job 10: a failed card attempt, then the booking paid by PayPal: one row a ticket; "remind me" adds the trip. */
    @Test
    public void paidRetryKeepsOneRowATicketAndRemindMeAddsTheTrip() {
        // This test does not set the addTripToCalendar preference, so paying alone must add no
        // event.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        WebPayment pay = openPayment(false, "Anna Ioannou", "Petros Ioannou");
        pay.onRemindMe(null);  // before any ticket has arrived: nothing to add
        assertEquals(0, Calendar.events.size());
        // No markPaid before this redirect, so the card finalize finds the batch unpaid and shows
        // payment_failed2.
        AlphaBankCredit bank = toGateway(pay);
        gatewayReturns(bank, batchOf(bank), "pay");
        waitUntil(() -> bank.getString(R.string.payment_failed2).equals(dialogMessage()));

        // The same payment screen then pays by PayPal. The failed card attempt must leave no extra
        // ticket rows, so two passengers still give two tickets.
        DatabaseNew db = payByPayPal(server, pay);
        assertEquals(2, db.getTicketsForAdapter().size());
        assertEquals(0, Calendar.events.size());
        // Now that tickets exist, onRemindMe adds the trip even without the preference.
        pay.onRemindMe(null);
        assertEquals(1, Calendar.events.size());
    }

    /** Job 11: a paid batch whose gateway page was left unfinished is finished when MainActivity starts. */
    @Test
    public void unfinishedPurchaseIsFinishedAtStart() {
        WebPayment pay = openPayment(false, "Anna Ioannou", "Petros Ioannou");
        AlphaBankCredit bank = toGateway(pay);
        String batch = batchOf(bank);
        // Both activities finish before the batch is paid and before any redirect, so nothing in
        // this session can finalize it.
        bank.finish();
        pay.finish();
        server.markPaid(batch);

        // A fresh start that skips login reaches MainActivity, which is expected to find the paid,
        // unfinished batch and finalize it.
        LoginScreen login = launch();
        click(login, R.id.without_login);
        MainActivity main = follow(login, MainActivity.class);
        // ticket_cleared is the dialog message that ends the start-up recovery.
        waitUntil(() -> main.getString(R.string.ticket_cleared).equals(dialogMessage()));
        DatabaseNew db = new DatabaseNew(main);
        assertTrue(db.getNonFinalizedBatches().isEmpty());
        List<TheTickets> stored = db.getTicketsForAdapter();
        assertEquals(2, stored.size());
        // The stored order is not fixed, so each passenger name is checked at the index chosen by
        // the first stored name's initial.
        assertEquals("Anna Ioannou", stored.get(stored.get(0).getName().startsWith("A") ? 0 : 1).getName());
        assertEquals("Petros Ioannou", stored.get(stored.get(0).getName().startsWith("A") ? 1 : 0).getName());
        // Finalize gives both tickets serials, each positive and different from the other.
        assertTrue(stored.get(0).getSn() > 0 && stored.get(1).getSn() > 0 && stored.get(0).getSn() != stored.get(1).getSn());
    }

    /** Job 11: a paid card batch whose rdr_finalize got no reply stays unfinished, for the next start to finish. */
    @Test
    public void unansweredFinalizeLeavesTheBatchForTheNextStart() {
        WebPayment pay = openPayment(false, "Anna Ioannou", "Petros Ioannou");
        AlphaBankCredit bank = toGateway(pay);
        String batch = batchOf(bank);
        server.markPaid(batch);
        // Stopping the server after marking the batch paid makes the finalize request fail, as a
        // dropped connection would.
        server.stop();  // the connection drops
        gatewayReturns(bank, batch, "pay");
        // payment_exception is the message for a finalize that got no reply, as opposed to
        // payment_failed2 for an unpaid batch.
        waitUntil(() -> bank.getString(R.string.payment_exception).equals(dialogMessage()));
        // The batch is still listed as unfinished, which lets the next start finish it as
        // unfinishedPurchaseIsFinishedAtStart does.
        assertEquals(batch, new DatabaseNew(bank).getNonFinalizedBatches().get(0).getReservation_server_id());
    }

    /** Jobs 1 and 11 after an update: a ticket database of the app's first version is brought up to date at start. */
    @Test
    public void firstVersionDatabaseIsUpgradedAtStart() throws Exception {
        // Builds the old database in the file named peldero, the file the app opens at start.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("peldero");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Takes the old schema from the app's own CREATE_DB_1 and CREATE_NODES strings, read by
        // reflection. setAccessible reaches them even if they are private, and get(null) works
        // because they are static.
        for (String table : new String[]{"CREATE_DB_1", "CREATE_NODES"}) {
            Field create = DatabaseNew.class.getDeclaredField(table);
            create.setAccessible(true);
            old.execSQL((String) create.get(null));
        }
        // User version 1 marks the file as the first schema, so opening it through DatabaseNew at
        // start has to bring it up to date.
        old.setVersion(1);
        // Closing releases the file before the app opens it.
        old.close();

        LoginScreen login = launch();
        click(login, R.id.without_login);
        MainActivity main = follow(login, MainActivity.class);
        DatabaseNew db = new DatabaseNew(main);
        // Both queries need the current tables. On the upgraded, empty database they must return
        // empty lists rather than fail.
        assertTrue(db.getNonFinalizedBatches().isEmpty());
        assertTrue(db.getTicketsForAdapter().isEmpty());
    }

    /** Job 22: "Rate" with no connection opens the store all the same; no offer is kept. */
    @Test
    public void rateWithoutConnectionOpensTheStore() {
        // Points the backend at a local port where nothing listens, so every request from this
        // launch fails.
        System.setProperty("passenger.backend.url", "https://localhost:1/ajax.php");  // no server there
        LoginScreen offline = launch();
        // Shows the rate dialog directly and accepts it; the store must open even though the offer
        // request fails.
        Offers.showRateDialog(offline);
        positive(ShadowDialog.getLatestDialog());
        // Lets the work posted by the click run before the started activity is read.
        settle();
        assertEquals("https://play.google.com/store/apps/details?id=gr.peldero.passenger", shadowOf(offline).getNextStartedActivity().getDataString());
        assertTrue(!Offers.hasUserOfferID(offline));
    }

    /** Job 22: with ten saved tickets and three logins, the saved-tickets screen asks once to rate the app. */
    @Test
    public void ratePromptAfterTenTicketsAndThreeLogins() {
        // Five passengers on a return trip; the test expects ten stored tickets, two each, once
        // the PayPal finalize has finished.
        WebPayment pay = openPayment(true, "Anna A", "Bill B", "Chris C", "Dora D", "Eva E");
        assertEquals(10, payByPayPal(server, pay).getTicketsNumber());

        MainActivity main = null;
        // Three logins in a row; from the second round on, the previous MainActivity is closed
        // with back before a new login screen is launched.
        for (int i = 0; i < 3; i++) {
            if (main != null) main.onBackPressed();
            LoginScreen login = launch();
            ((EditText) login.findViewById(R.id.mail_et)).setText("maria@example.com");
            ((EditText) login.findViewById(R.id.password_et)).setText("secret123");
            click(login, R.id.login_btn);
            // Login answers asynchronously, so the test waits until it has started the next
            // activity before following it.
            waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
            main = follow(login, MainActivity.class);
        }
        openSavedTickets(main);
        String rateMessage = main.getString(R.string.rate_app_msg);
        // Other dialogs may show after the rate prompt, so the prompt is found among all shown
        // dialogs by its message rather than taken as the latest one.
        Dialog rate = ShadowDialog.getShownDialogs().stream().filter(d -> rateMessage.equals(messageOf(d))).findFirst().orElse(null);
        assertNotNull(rate);
        positive(rate);
        // Accepting the prompt starts the store activity.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=gr.peldero.passenger", store.getDataString());

        // the review campaign's offer is granted; after three more logins and ten days the user who rated is not asked again
        waitUntil(() -> Offers.hasUserOfferID(pay));
        // Sets login_count to 3 and the last prompt date eleven days back, in yyyyMMdd form, so
        // the count and the days are both past the prompt's limits. This leaves the earlier rating
        // as what should keep the prompt away.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("login_count", 3)
                .putString("rate_prompt_shown", LocalDate.now().minusDays(11).format(DateTimeFormatter.BASIC_ISO_DATE)).apply();
        // Clears the recorded dialogs, so getLatestDialog is null unless opening the tickets shows
        // a new one.
        ShadowDialog.reset();
        openSavedTickets(main);
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    /**
     * Opens the saved-tickets screen from the drawer, waits until its fragment fills the frame,
     * then settles further posted work such as the rate prompt.
     */
    private static void openSavedTickets(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.tickets));
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof MyLocalTicketsFR);
        settle();
    }

    /**
     * Returns the message text of the latest dialog, or null when no dialog has shown or it has no
     * message view; tests poll it inside waitUntil.
     */
    static String dialogMessage() {
        return messageOf(ShadowDialog.getLatestDialog());
    }

    private static String messageOf(Dialog d) {
        // Null-safe at both steps, so polling before any dialog exists returns null instead of
        // throwing.
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /**
     * Clicks the positive button, then idles the main looper so the work the click posts has run.
     * The dialog must be an androidx AlertDialog, or the cast throws.
     */
    static void positive(Dialog dialog) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The view must be a TextView, or the cast throws.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Card: the billing address dialog, then rdr_prepare opens the gateway page. */
    static AlphaBankCredit toGateway(WebPayment pay) {
        // payByCard ends with the billing dialog's proceed. The gateway activity starts only after
        // the prepare request answers, hence the wait.
        payByCard(pay);
        waitUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
        return follow(pay, AlphaBankCredit.class);
    }

    /** Card: fills in the billing address dialog and proceeds (rdr_prepare). */
    static void payByCard(WebPayment pay) {
        // Choosing the card option makes next open the billing address dialog rather than prepare
        // directly.
        click(pay, R.id.alpha_checkbox);
        click(pay, R.id.next);
        Dialog billing = ShadowDialog.getLatestDialog();
        ((Spinner) billing.findViewById(R.id.billing_info_country_code_field)).setSelection(1);
        // Field ids and values are paired by index: address, city, postal code and state, all four
        // filled; the country spinner is set just above.
        int[] fields = {R.id.billing_info_address_field, R.id.billing_info_city_field, R.id.billing_info_postal_code_field, R.id.billing_info_state_field};
        String[] values = {"Ermou 12", "Athens", "10563", "Attica"};
        for (int i = 0; i < 4; i++) ((EditText) billing.findViewById(fields[i])).setText(values[i]);
        // Proceeding sends prepare; callers wait for its result.
        billing.findViewById(R.id.billing_info_proceed).performClick();
    }

    /** PayPal: rdr_prepare, the stand-in marks the batch paid, the bought tickets show. Returns the app's ticket database. */
    static DatabaseNew payByPayPal(BackendServer server, WebPayment pay) {
        // The PayPal option goes straight from next to prepare, with no gateway activity.
        click(pay, R.id.paypal_checkbox);
        click(pay, R.id.next);
        DatabaseNew db = new DatabaseNew(pay);
        // Once prepare has saved the batch as unfinished, its server id is known and the server
        // can mark it paid.
        waitUntil(() -> !db.getNonFinalizedBatches().isEmpty());
        server.markPaid(db.getNonFinalizedBatches().get(0).getReservation_server_id());
        // The bought list gets its adapter once finalize has returned the tickets.
        waitUntil(() -> ((RecyclerView) pay.findViewById(R.id.show_form_rv)).getAdapter() != null);
        // Opened with the payment activity as context; callers read the stored tickets through it.
        return db;
    }

    static String batchOf(AlphaBankCredit bank) {
        // The gateway intent carries the purchase's tickets under tickets_new. The batch id is
        // read from the first ticket, so that list must not be empty.
        return bank.getIntent().<TheTickets>getParcelableArrayListExtra("tickets_new").get(0).getReservation_server_id();
    }

    /** The bank's page sends the browser back to the operator's return address. */
    static void gatewayReturns(AlphaBankCredit bank, String batch, String result) {
        WebView web = bank.findViewById(R.id.alpha_webview);
        // Cuts MAIN_URL at its first '?' and appends the return query. MAIN_URL must contain a
        // '?', or indexOf gives -1 and substring throws. For a MAIN_URL of host/ajax.php?x and
        // batch 42, the result is
        // host/ajax.php?c=b.wt_issuer&op=rdr_return&batch_id=42&result=pay.
        String url = MainActivity.MAIN_URL.substring(0, MainActivity.MAIN_URL.indexOf('?'))
                + "?c=b.wt_issuer&op=rdr_return&batch_id=" + batch + "&result=" + result;
        // Hands the URL straight to the WebView's client as if the page had navigated there, so
        // the app's override sees the return.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** The device's calendar: one calendar; keeps the events added. */
    public static class Calendar extends android.content.ContentProvider {
        /**
         * Static so tests can read it after the app's inserts; ScanJobsTest.addToCalendar reads
         * its first entry too.
         */
        static final List<ContentValues> events = new ArrayList<>();

        /**
         * Robolectric calls onCreate when the provider is set up, so each setup starts with an
         * empty list.
         */
        @Override public boolean onCreate() { events.clear(); return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every query, whatever its URI or selection, answers one calendar with id 3 marked
            // primary, so the app finds a calendar to write into.
            MatrixCursor c = new MatrixCursor(new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY});
            c.addRow(new Object[]{3L, 1});
            return c;
        }
        /**
         * Records the values and returns the request URI unchanged, not a URI for a new row.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { events.add(values); return uri; }
    }
}
