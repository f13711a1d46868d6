/*
 * Rule tests across login, registration, passenger name checks, list adapters, CreatePrepare
 * request bodies, printing and ticket recovery at startup. Several reach private members through
 * reflection, such as Names.passengers, checkDuplicateMemberIDs and PrintTicketAdapter.pageHeight.
 * Others set static fields of LoginScreen, RegisterUser, Relogin, MainActivity and Utils directly,
 * relying on AppTestBase to reset the MainActivity and Utils ones before each test. Trip legs,
 * passengers and tickets are built in code with a date three days ahead, so no search is needed.
 */
package gr.peldero.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Account.RegisterUser;
import gr.peldero.passenger.Account.ShowUserFR;
import gr.peldero.passenger.Adapters.PrintTicketAdapter;
import gr.peldero.passenger.Adapters.SearchAdapter;
import gr.peldero.passenger.Adapters.TripsAdapterReturn;
import gr.peldero.passenger.Fragments.BookingsFR;
import gr.peldero.passenger.Fragments.MainFR;
import gr.peldero.passenger.OKHTTP.CookieJar;
import gr.peldero.passenger.POJOS.BookableOnChannel;
import gr.peldero.passenger.POJOS.TheAvailableTrips2;
import gr.peldero.passenger.POJOS.TheCoupons;
import gr.peldero.passenger.POJOS.ThePassengers;
import gr.peldero.passenger.POJOS.ThePrintedPassbook;
import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.POJOS.TheTripLegs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Rule tests of the joins and slips of issue 12: each failed before its mend. */
public class JoinsTest extends AppTestBase {
    /**
     * BASIC_ISO_DATE gives eight digits with no dashes (yyyyMMdd), which lets the print test parse
     * DAY as an int.
     */
    private static final String DAY = LocalDate.now().plusDays(3).format(DateTimeFormatter.BASIC_ISO_DATE);

    @Test
    public void loggedInUserKeepsSessionReachesPromosAndPromoModeLastsOneBooking() {
        LoginScreen login = launch();
        ((TextView) login.findViewById(R.id.mail_et)).setText("maria@example.com");
        ((TextView) login.findViewById(R.id.password_et)).setText("secret123");
        click(login, R.id.login_btn);
        waitUntil(() -> MainActivity.user != null);
        MainActivity main = follow(login, MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.promos_badge).getVisibility());
        click(main, R.id.nav_footer);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ShowUserFR);
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout3).getVisibility());

        // The cookies are copied before the second launch. That launch finishes at once, and the
        // cookie set it leaves behind is unchanged, so the open session is kept.
        Set<String> cookies = new HashSet<>(CookieJar.getCookies());
        assertTrue(cookies.size() > 0);
        LoginScreen again = launch();
        assertTrue(again.isFinishing());
        assertEquals(cookies, CookieJar.getCookies());

        MainActivity.loadBookingFR = true; // as PromosAdapter does when a promotion is chosen
        Utils.USE_PROMO = true;
        // With loadBookingFR and USE_PROMO set, a new MainActivity opens BookingsFR. The next one
        // opens MainFR with USE_PROMO cleared, so promotion mode covers one booking only.
        MainActivity promo = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> promo.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof BookingsFR);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get(); // after the purchase
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof MainFR);
        assertFalse(Utils.USE_PROMO);
    }

    @Test
    public void reloginRegisterSendsTheNewsletterChoice() {
        LoginScreen login = launch();
        LoginScreen.the_mail = "maria@example.com";
        LoginScreen.the_password = "secret123";
        RegisterUser._name = RegisterUser._last_name = "Eleni";
        RegisterUser._mail = "eleni.k@example.com";
        RegisterUser._pass1 = RegisterUser._pass2 = "secret456";
        RegisterUser._newsletter = "1";
        String[] reply = new String[1];
        Relogin.reloginListener = r -> reply[0] = r;
        Relogin.onRegister(login);
        waitUntil(() -> reply[0] != null);
        assertTrue(reply[0], reply[0].contains("\"status\":1"));
    }

    @Test
    public void namesCatchOnlyRealDuplicateMemberIds() throws Exception {
        Names names = Robolectric.buildActivity(Names.class).get();
        Field field = Names.class.getDeclaredField("passengers");
        Method check = Names.class.getDeclaredMethod("checkDuplicateMemberIDs");
        field.setAccessible(true);
        check.setAccessible(true);
        field.set(names, list(passenger("Maria P", "HT7"), passenger("Nikos G", "HT7")));
        assertTrue((Boolean) check.invoke(names));
        field.set(names, list(passenger("Maria P", ""), passenger("Nikos G", "")));
        assertFalse((Boolean) check.invoke(names));
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Builds a card prepare body for one passenger on a one-leg trip. It serves both the voucher
     * test and, with no vouchers, the creation of a real batch in the recovery test.
     */
    private static String cardBody(ArrayList<TheCoupons> vouchers) {
        return CreatePrepare.createPrepare("alpha", "card", "Maria P", "690", "maria@example.com", "GR", "Odos 1", "Athina",
                "10431", "Attiki", "rdr_prepare", list(passenger("Maria P", "")), trip(1).getTripLegs(), null, vouchers);
    }

    private static ThePassengers passenger(String name, String memberId) {
        // Only the name and member id vary; every other constructor argument is fixed.
        return new ThePassengers(name, "", "", "", 1, "[]", 10, 10, "", 0, "", memberId);
    }

    @Test
    public void listsShowWhatTheyHoldNow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        RecyclerView.Adapter adapter = new TripsAdapterReturn(main, list(trip(1), trip(3)), 0, false);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(main), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1); // the row recycled for a 3-leg trip
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.rel_trip3).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.rel_trip4).getVisibility());

        SearchAdapter stations = new SearchAdapter(main, R.layout.search_station_row, list("ΑΘΗΝΑ", "ΛΑΡΙΣΑ"));
        stations.getFilter().filter("ΛΑ");
        shadowOf(main.getMainLooper()).idle();
        assertEquals(1, stations.getCount());
        stations.getFilter().filter("ΧΧ");
        shadowOf(main.getMainLooper()).idle();
        assertEquals(0, stations.getCount());
    }

    private static TheAvailableTrips2 trip(int legs) {
        ArrayList<TheTripLegs> list = new ArrayList<>();
        // Each leg gets train number 50 plus its index, so a three-leg trip has trains 50, 51 and
        // 52, all on DAY.
        for (int i = 0; i < legs; i++) {
            list.add(new TheTripLegs(i, "2:00", DAY, DAY, DAY, "07:20", "11:03", "ΑΘΗΝ", "ΛΑΡΣ",
                    String.valueOf(50 + i), 20, 15, 0, "10", "10", 0, 0, Long.MAX_VALUE / 2, new BookableOnChannel(1, 1, 1)));
        }
        return new TheAvailableTrips2(list);
    }

    @Test
    public void cardAndPaypalBodiesCarryOnlyTheRealVouchers() {
        ArrayList<TheCoupons> vouchers = list(new TheCoupons("100000000000000017", "", 10, "05/2027", "", 1, 0, 1));
        String paypal = CreatePrepare.createPrepare(null, "paypal", "paypal", "Maria", "+30690", "maria+rail@example.com", "rdr_prepare",
                list(passenger("Maria P", "")), trip(1).getTripLegs(), null, vouchers, false, true);
        for (String body : new String[]{cardBody(vouchers), paypal}) {
            // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
            // number of occurrences: one voucher field gives two pieces, thus 1.
            assertEquals(body, 1, body.split("payment\\[vouchers\\]\\[\\]=", -1).length - 1);
            assertTrue(body.contains("payment[vouchers][]=100000000000000017"));
        }
        // The phone and email are URL-encoded in the paypal body, with + as %2B and @ as %40.
        assertTrue(paypal.contains("payment[customer][tel]=%2B30690&payment[customer][email]=maria%2Brail%40example.com&"));
    }

    @Test
    public void printedPageHasTheSizeOfThePaper() throws Exception {
        PrintTicketAdapter adapter = new PrintTicketAdapter(Robolectric.buildActivity(MainActivity.class).get(), list(new ThePrintedPassbook(Integer.parseInt(DAY), "1001", "50")), null);
        // A4 is 297 mm tall, and 297 / 25.4 × 72 ≈ 841.9 points, which is stored as 841.
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // onLayout runs with no previous attributes and an empty callback; only the page height it
        // stores is checked.
        adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() { }, null);
        Field height = PrintTicketAdapter.class.getDeclaredField("pageHeight");
        height.setAccessible(true);
        assertEquals(841, height.getInt(adapter)); // 297 mm in points
    }

    @Test
    public void startupRecoveryGivesQrToPaidBatchAndKeepsUnansweredOne() throws Exception {
        launch();
        String body = cardBody(new ArrayList<>());
        // The prepare request is sent by hand over HttpURLConnection, only to get a real batch_id
        // from the backend that the stored ticket can then refer to.
        HttpURLConnection conn = (HttpURLConnection) new URL(MainActivity.MAIN_URL).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        String batch = new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("data").getString("batch_id");
        server.markPaid(batch); // paid, then the app stopped before rdr_finalize

        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        DatabaseNew db = new DatabaseNew(main);
        db.addTicket(ticket(batch));
        // Recovery asks the backend about every stored batch that is not finalized. The paid batch
        // ends with cleared=1 and a binary stored, and no batch is left pending.
        new FinalizeTickets(main).finalizeNonClearedTickets();
        waitUntil(() -> DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "tickets", "cleared=1 AND binary IS NOT NULL") == 1);
        assertEquals(0, db.getNonFinalizedBatches().size());

        db.addTicket(ticket("B-77"));
        server.stop();
        // With the server stopped, the new batch gets no answer. settle lets the attempt run out,
        // and the batch must still be listed as not finalized.
        new FinalizeTickets(main).finalizeNonClearedTickets();
        settle();
        assertEquals(1, db.getNonFinalizedBatches().size());
    }

    private static TheTickets ticket(String batch) {
        // Only the batch id varies, so each call yields a ticket for the same leg on DAY.
        return new TheTickets(batch, null, null, "Maria P", "", "ΑΘΗΝ", "ΛΑΡΣ", DAY, DAY, DAY, "07:20", "11:03", "50", 0, 0, 1, "", 0, 20, null);
    }
}
