/*
 * Drives the booking flow end to end with Robolectric against the backend that AppTestBase starts.
 * It covers the drawer's reservation screen, station choice in SearchStation, the date dialog, the
 * one-way and return trip lists, and seat choice and the terms dialog in TicketDetails.
 * Robolectric records the activities the app starts but does not run them, so each step reads the
 * recorded intent and builds the next activity from it by hand. Results for startActivityForResult
 * are handed back with receiveResult. The static helpers are shared with BookingRulesTest, and
 * each one waits on the main looper wherever the screen depends on a network reply.
 */
package gr.peldero.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import gr.peldero.passenger.Fragments.BookingsFR;
import gr.peldero.passenger.POJOS.ThePassengers;
import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.POJOS.TheTripLegs;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class BookingJobsTest extends AppTestBase {
    /**
     * Three days ahead keeps the travel day in the future. Being static final, it is computed once
     * when the class loads, so every test and helper here uses the same date.
     */
    private static final LocalDate day = LocalDate.now().plusDays(3);

    @Test
    public void searchOneWayAndReturnTripsFromTheDrawer() {
        MainActivity main = booking();
        // pick returns the whole list that SearchStation showed, so these checks test the station
        // data the backend serves for each field, not just the chosen entry.
        assertEquals(8, pick(main, R.id.train_label, "ATHENS").size());
        List<String> destinations = pick(main, R.id.train_tv, "THESSALONIKI");
        assertEquals(List.of("AIRPORT", "CHALKIDA", "KATERINI", "LARISSA", "LIANOKLADI", "PIRAEUS", "THESSALONIKI"), destinations);
        // Two taps on the swap icon: the first swaps origin and destination, the second swaps them
        // back, so the search below still runs from ATHENS.
        click(main, R.id.switch_im);
        assertEquals("THESSALONIKI ➠ ATHENS", text(main, R.id.train_label) + " ➠ " + text(main, R.id.train_tv));
        click(main, R.id.switch_im);
        date(main, R.id.departure_date, day);

        // The "from" extra carries the departure date in LocalDate.toString form (yyyy-MM-dd),
        // which is why it is compared with day.toString().
        click(main, R.id.searchTrainsBTN);
        ShowAvailableTrips oneWay = follow(main, ShowAvailableTrips.class);
        assertEquals(day.toString(), oneWay.getIntent().getStringExtra("from"));
        RecyclerView list = trips(oneWay);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("50", rowText(list, 0, R.id.train1));
        assertEquals("07:20-12:45", rowText(list, 0, R.id.from_time) + "-" + rowText(list, 0, R.id.to_time));
        assertEquals("54", rowText(list, 1, R.id.train1));
        // Only the recorded intent is inspected here, not a built activity; its "trip_go" legs
        // prove that the tapped row's train, 54, was passed on.
        list.getChildAt(1).performClick();
        Intent details = shadowOf(oneWay).getNextStartedActivity();
        assertEquals("54", legs(details, "trip_go").get(0).getTrain());

        // With the return toggle on and a return date set, the same search button starts
        // ReturnTrips instead of ShowAvailableTrips.
        click(main, R.id.return_toggle);
        date(main, R.id.return_date, day);
        click(main, R.id.searchTrainsBTN);
        ReturnTrips outbound = follow(main, ReturnTrips.class);
        assertEquals(day.toString(), outbound.getIntent().getStringExtra("to"));
        list = trips(outbound);
        assertEquals("50", rowText(list, 0, R.id.train1));
        list.getChildAt(0).performClick();
        // Choosing an outbound row opens ReturnTripsReturn, which lists only the return trains
        // that fit after that outbound trip.
        ReturnTripsReturn back = follow(outbound, ReturnTripsReturn.class);
        list = trips(back);
        // only the return trains that leave after train 50 arrives (12:45): 55, not 51 (08:10)
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("55", rowText(list, 0, R.id.train1));
        list.getChildAt(0).performClick();
        // The last intent carries both choices: the outbound legs under "trip_go" and the return
        // legs under "trip_return".
        details = shadowOf(back).getNextStartedActivity();
        assertEquals("50", legs(details, "trip_go").get(0).getTrain());
        assertEquals("55", legs(details, "trip_return").get(0).getTrain());
    }

    @Test
    public void chooseSeatsOnTheMapAndAcceptTheTerms() {
        TicketDetails details = ticketDetails(booking());
        assertEquals("ATHENS-THESSALONIKI", text(details, R.id.from_station_go) + "-" + text(details, R.id.to_station_go));
        assertEquals("50: Available", text(details, R.id.seatLabelButtonDep1));

        // The seat button starts SeatSelection for a result. startedForResult waits for that
        // start, and the map is then built from the same intent, so it knows which train to show.
        click(details, R.id.seatLabelButtonDep1);
        IntentForResult request = startedForResult(details, SeatSelection.class);
        SeatSelection map = Robolectric.buildActivity(SeatSelection.class, request.intent).setup().get();
        RecyclerView wagons = map.findViewById(R.id.recycler_wagon);
        RecyclerView seats = map.findViewById(R.id.recycler_seats);
        // Seats and wagons come from the network. The cells are tapped only once the grid holds
        // more than one seat and all three wagons are bound.
        waitUntil(() -> seats.getChildCount() > 1 && wagons.getChildCount() == 3);
        assertTrue(text(map, R.id.train_short).contains("50 (ATHENS"));
        seats.getChildAt(0).performClick();
        seats.getChildAt(1).performClick();
        click(map, R.id.done);
        // Passing the map's result code and intent back fills the departure label with both chosen
        // seats as wagon/seat.
        shadowOf(details).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("50: Β1/11, Β1/12", text(details, R.id.seatLabelButtonDep1));

        // Done opens the consent dialog. The terms link starts an ACTION_VIEW intent, so the wait
        // polls until one is the next recorded start, and its data must end in the terms PDF path.
        click(details, R.id.done);
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.consentTerms).performClick();
        waitUntil(() -> {
            Intent pdf = shadowOf(details).peekNextStartedActivity();
            return pdf != null && Intent.ACTION_VIEW.equals(pdf.getAction());
        });
        assertTrue(shadowOf(details).getNextStartedActivity().getDataString().endsWith("/docs/terms.pdf"));
        // Accepting starts Names with "tickets_new", one ticket per chosen seat in the order
        // picked, and "ticket", the passenger list of size 2.
        consent.findViewById(R.id.consentPositive).performClick();
        Intent names = shadowOf(details).getNextStartedActivity();
        assertEquals(Names.class.getName(), names.getComponent().getClassName());
        ArrayList<TheTickets> tickets = names.getParcelableArrayListExtra("tickets_new");
        assertEquals(2, names.<ThePassengers>getParcelableArrayListExtra("ticket").size());
        assertEquals(List.of("Β1/11", "Β1/12"), List.of(tickets.get(0).getSeat(), tickets.get(1).getSeat()));
    }

    /** LoginScreen, without login, the drawer's "reservation": BookingsFR. */
    static MainActivity booking() {
        LoginScreen login = launch();
        click(login, R.id.without_login);
        MainActivity main = follow(login, MainActivity.class);
        // The drawer item is chosen only after MainActivity.hasNodes holds. The method returns
        // only once BookingsFR fills frame_layout, so callers can click its fields at once.
        waitUntil(MainActivity::hasNodes);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.reservation));
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof BookingsFR);
        return main;
    }

    /** Taps a station field, picks the station in SearchStation, returns its list. */
    static List<String> pick(MainActivity main, int field, String station) {
        click(main, field);
        IntentForResult request = startedForResult(main, SearchStation.class);
        SearchStation search = Robolectric.buildActivity(SearchStation.class, request.intent).setup().get();
        ListView list = search.findViewById(R.id.list_view);
        List<String> shown = new ArrayList<>();
        // Items are read as Strings before clicking; a station missing from the list makes indexOf
        // return -1 and the click fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add((String) list.getAdapter().getItem(i));
        int at = shown.indexOf(station);
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        // The result must be handed back by hand, and the field then shows the chosen station.
        shadowOf(main).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(station, text(main, field));
        return shown;
    }

    static void date(MainActivity main, int field, LocalDate date) {
        click(main, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from zero, so LocalDate's 1–12 month is lowered by one (March, 3,
        // is passed as 2). The date-set listener is called directly instead of pressing the
        // dialog's button.
        shadowOf(dialog).getOnDateSetListenerCallback()
                .onDateSet(dialog.getDatePicker(), date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    }

    /** Athens to Thessaloniki in three days, one way; the first trip (train 50) opens TicketDetails. */
    static TicketDetails ticketDetails(MainActivity main) {
        pick(main, R.id.train_label, "ATHENS");
        pick(main, R.id.train_tv, "THESSALONIKI");
        date(main, R.id.departure_date, day);
        click(main, R.id.searchTrainsBTN);
        ShowAvailableTrips oneWay = follow(main, ShowAvailableTrips.class);
        // The first row is train 50, the trip that the later label checks expect.
        trips(oneWay).getChildAt(0).performClick();
        return follow(oneWay, TicketDetails.class);
    }

    /** Robolectric lists every start among the starts for a result: wait for the expected one. */
    static IntentForResult startedForResult(Activity from, Class<?> expected) {
        // Peeking leaves the recorded start in place while waiting; the final get removes the
        // matched entry, so a later call sees the next start.
        waitUntil(() -> {
            IntentForResult last = shadowOf(from).peekNextStartedActivityForResult();
            return last != null && last.intent.getComponent().getClassName().equals(expected.getName());
        });
        return shadowOf(from).getNextStartedActivityForResult();
    }

    private static ArrayList<TheTripLegs> legs(Intent intent, String key) {
        return intent.getParcelableArrayListExtra(key);
    }

    static RecyclerView trips(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_trips);
        // Rows are addressed with getChildAt, and those indexes match adapter positions only once
        // every item has a bound view, which this wait requires.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
