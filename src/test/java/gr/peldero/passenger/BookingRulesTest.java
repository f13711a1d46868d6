/*
 * Checks booking rules with the shared helpers of BookingJobsTest. Trips not sold on mobile, or
 * past their booking deadline, are drawn faded and only show a toast when tapped. For a two-train
 * trip, seat choice is capped, must be equal between legs, and yields seat strings of a fixed
 * shape. Faded rows are detected by the arrow's drawable resource id and the train text colour.
 * That a tap started nothing is proven by the next recorded start remaining the same object before
 * and after the tap.
 */
package gr.peldero.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static gr.peldero.passenger.BookingJobsTest.booking;
import static gr.peldero.passenger.BookingJobsTest.pick;
import static gr.peldero.passenger.BookingJobsTest.startedForResult;
import static gr.peldero.passenger.BookingJobsTest.text;
import static gr.peldero.passenger.BookingJobsTest.trips;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Adapters.TripsAdapterReturn;
import gr.peldero.passenger.POJOS.TheTickets;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookingRulesTest extends AppTestBase {

    @Test
    public void tripsNotSoldOnMobileOrPastTheirDeadlineAreNotBookable() {
        MainActivity main = booking();
        ShowAvailableTrips suburban = oneWay(main, "PIRAEUS", "AIRPORT", LocalDate.now().plusDays(3));
        RecyclerView list = trips(suburban);
        assertEquals("1520", ((TextView) list.getChildAt(0).findViewById(R.id.train1)).getText().toString());
        assertEquals(R.drawable.transfer_right_alpha, arrow(list, 0));
        assertEquals(main.getColor(R.color.tundora_alpha), ((TextView) list.getChildAt(0).findViewById(R.id.train1)).getCurrentTextColor());
        // The next recorded start is taken before the tap so that assertSame afterwards proves the
        // tap started no activity.
        Intent last = shadowOf(suburban).peekNextStartedActivity();
        list.getChildAt(0).performClick();
        assertEquals(String.format(suburban.getString(R.string.reservation_not_supported_on_mobile),
                suburban.getString(R.string.reservation_supported_on_gkise)), ShadowToast.getTextOfLatestToast());
        assertSame(last, shadowOf(suburban).peekNextStartedActivity());

        ShowAvailableTrips intercity = oneWay(main, "ATHENS", "THESSALONIKI", LocalDate.now().plusDays(3));
        RecyclerView rows = trips(intercity);
        assertEquals(R.drawable.transfer_right, arrow(rows, 0));
        assertEquals(main.getColor(R.color.tundora_no_alpha), ((TextView) rows.getChildAt(0).findViewById(R.id.train1)).getCurrentTextColor());
        // train 50's booking deadline passes while the list is open
        TripsAdapterReturn.trips.get(0).getTripLegs().get(0).setBookability_secs(System.currentTimeMillis() / 1000 - 60);
        // Seconds since the epoch minus 60 put the deadline one minute in the past. Rebinding row
        // 0 lets the adapter redraw it with the faded arrow, which the wait then observes.
        rows.getAdapter().notifyItemChanged(0);
        waitUntil(() -> arrow(rows, 0) == R.drawable.transfer_right_alpha);
        last = shadowOf(intercity).peekNextStartedActivity();
        rows.getChildAt(0).performClick();
        assertEquals(intercity.getString(R.string.reservation_not_possible_time_limit), ShadowToast.getTextOfLatestToast());
        assertSame(last, shadowOf(intercity).peekNextStartedActivity());
        // Row 1 is still within its deadline, so a tap there does start TicketDetails.
        rows.getChildAt(1).performClick();
        assertEquals(TicketDetails.class.getName(), shadowOf(intercity).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void seatsOfATwoTrainTripAreLimitedEqualAndClassWagonSeatStrings() {
        LocalDate weekday = LocalDate.now().plusDays(1);
        while (weekday.getDayOfWeek().getValue() > DayOfWeek.FRIDAY.getValue()) weekday = weekday.plusDays(1);
        ShowAvailableTrips list = oneWay(booking(), "CHALKIDA", "THESSALONIKI", weekday);
        trips(list).getChildAt(0).performClick();
        TicketDetails details = follow(list, TicketDetails.class);
        assertEquals("1531: Available", text(details, R.id.seatLabelButtonDep1));
        assertEquals("54: Available", text(details, R.id.seatLabelButtonDep2));

        click(details, R.id.done);
        // Done with no seats chosen shows the no_seats_selected text somewhere in the window
        // rather than a toast, so the view tree is searched.
        waitUntil(() -> shows(details, details.getString(R.string.no_seats_selected)));

        // Six cells are tapped on the second leg, but only five are kept: the sixth brings the
        // max_number_seats toast and the label lists five seats.
        seats(details, R.id.seatLabelButtonDep2, 0, 1, 3, 4, 10, 11);
        assertEquals(details.getString(R.string.max_number_seats), ShadowToast.getTextOfLatestToast());
        assertEquals("54: Β1/11, Β1/12, Β1/13, Β1/14, Β1/15", text(details, R.id.seatLabelButtonDep2));
        // Two seats on the first leg against five on the second makes Done report seats_not_equal.
        seats(details, R.id.seatLabelButtonDep1, 0, 1);
        click(details, R.id.done);
        waitUntil(() -> shows(details, details.getString(R.string.seats_not_equal)));

        seats(details, R.id.seatLabelButtonDep1, 3, 4, 10); // the map keeps the two seats chosen before
        assertEquals("1531: Β1/11, Β1/12, Β1/13, Β1/14, Β1/15", text(details, R.id.seatLabelButtonDep1));
        click(details, R.id.done);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.consentPositive).performClick();
        // Ten tickets are issued: five seats on each of the two legs.
        ArrayList<TheTickets> tickets = shadowOf(details).getNextStartedActivity().getParcelableArrayListExtra("tickets_new");
        assertEquals(10, tickets.size());
        for (TheTickets ticket : tickets) {
            // CreatePrepare reads class = substring(0,1), wagon = substring(1,2), seat = substring(3)
            String seat = ticket.getSeat();
            assertTrue(seat, seat.matches("[ΑΒ][0-9]/[0-9]+"));
            assertEquals("Β", seat.substring(0, 1));
            assertEquals("1", seat.substring(1, 2));
        }
        // The first ticket's seat number after the slash is 11, the first cell picked.
        assertEquals("11", tickets.get(0).getSeat().substring(3));
    }

    /**
     * Opens the map for one leg, waits for more than 15 cells, taps the given child indexes,
     * presses done and hands the result back to TicketDetails.
     */
    private void seats(TicketDetails details, int leg, int... cells) {
        click(details, leg);
        IntentForResult request = startedForResult(details, SeatSelection.class);
        SeatSelection map = Robolectric.buildActivity(SeatSelection.class, request.intent).setup().get();
        RecyclerView grid = map.findViewById(R.id.recycler_seats);
        waitUntil(() -> grid.getChildCount() > 15);
        for (int cell : cells) grid.getChildAt(cell).performClick();
        click(map, R.id.done);
        shadowOf(details).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    private static boolean shows(Activity activity, String message) {
        // Matches only a TextView whose whole text equals the message, anywhere under the decor
        // view, including views that are not visible.
        return find(activity.getWindow().getDecorView(), message);
    }

    /**
     * Depth-first search that stops at the first match.
     */
    private static boolean find(View view, String message) {
        if (view instanceof TextView && message.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), message)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the resource id the arrow's drawable was inflated from, read through its Robolectric
     * shadow, so it can be compared with R.drawable ids.
     */
    private static int arrow(RecyclerView list, int row) {
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.arrow)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The same steps as ticketDetails, but with any stations and date; the DatePicker month again
     * runs from zero.
     */
    private ShowAvailableTrips oneWay(MainActivity main, String from, String to, LocalDate date) {
        pick(main, R.id.train_label, from);
        pick(main, R.id.train_tv, to);
        click(main, R.id.departure_date);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).getOnDateSetListenerCallback()
                .onDateSet(dialog.getDatePicker(), date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        click(main, R.id.searchTrainsBTN);
        return follow(main, ShowAvailableTrips.class);
    }
}
