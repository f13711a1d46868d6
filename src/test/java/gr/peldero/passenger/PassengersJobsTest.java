/*
 * Tests the Names screen of a booking: adding and swiping away passenger rows, discount
 * categories, loyalty member ids, and what Names passes on to WebPayment. names() reaches Names
 * through BookingJobsTest's booking and ticketDetails in class mode and fills in passenger 1. The
 * helpers act on rows of the passengersList RecyclerView by child index. Results are read from the
 * intent started for WebPayment: a "tickets_new" list of TheTickets and a "ticket" list of
 * ThePassengers.
 */
package gr.peldero.passenger;

import static org.junit.Assert.assertEquals;
import static gr.peldero.passenger.BookingJobsTest.booking;
import static gr.peldero.passenger.BookingJobsTest.ticketDetails;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.POJOS.ThePassengers;
import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.swipe.ItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PassengersJobsTest extends AppTestBase {

    @Test
    public void namesDiscountsPassengersLoyaltyCardAndClassSeats() {
        Names names = names();
        RecyclerView rows = names.findViewById(R.id.passengersList);
        click(names, R.id.plusOnePassengerButton);
        click(names, R.id.plusOnePassengerButton);
        // Two clicks on top of the first row make three rows.
        waitUntil(() -> rows.getChildCount() == 3);
        assertEquals("Passenger 3", text(rows, 2, R.id.passenger2_label));
        // A new row starts with passenger 1's e-mail, typed in names().
        assertEquals("anna@example.com", text(rows, 2, R.id.mail2_));
        // The swipe is simulated by calling the callback's onSwiped with LEFT on the third row,
        // which must drop it and set the count field to 2.
        new ItemTouchHelperCallback((Names.NamesAdapter) rows.getAdapter())
                .onSwiped(rows.getChildViewHolder(rows.getChildAt(2)), ItemTouchHelper.LEFT);
        waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("2", ((TextView) names.findViewById(R.id.numberOfPassengersField)).getText().toString());

        type(rows, 1, R.id.et2_, "Nikos Ioannou");
        discount(names, rows, 1, R.id.discount_category_2, 1);
        assertEquals("Child (4-12)", text(rows, 1, R.id.discount_category_2));
        // Category 4 on row 0 opens the member id dialog; a known id then fills row 0's name from
        // that account.
        discount(names, rows, 0, R.id.discount_category_1, 4);
        memberId("HT0000000007");
        waitUntil(() -> text(rows, 0, R.id.et1_).equals("Maria Papadopoulou"));
        assertEquals("HT0000000007", text(rows, 0, R.id.memberIdField));

        click(names, R.id.done);
        // peek leaves the intent in place, so getNextStartedActivity below still gets it.
        waitUntil(() -> WebPayment.class.getName().equals(shadowOf(names).peekNextStartedActivity().getComponent().getClassName()));
        ArrayList<TheTickets> tickets = shadowOf(names).getNextStartedActivity().getParcelableArrayListExtra("tickets_new");
        assertEquals(2, tickets.size());
        assertEquals(List.of("Maria Papadopoulou", "Nikos Ioannou"), List.of(tickets.get(0).getName(), tickets.get(1).getName()));
        // The ekpt values 9 and 3 are what the app is expected to send for the categories picked,
        // 4 for row 0 and 1 for row 1.
        assertEquals(List.of(9, 3), List.of(tickets.get(0).getEkpt(), tickets.get(1).getEkpt()));
        // Both passengers are expected to get consecutive seats, 11 and 12, in the same coach of
        // class Β.
        assertEquals(List.of("Β1/11", "Β1/12"), List.of(tickets.get(0).getSeat(), tickets.get(1).getSeat()));
    }

    @Test
    public void loyaltyCategoryNeedsAValidUnusedMemberIdAndNamesDiffer() {
        Names names = names();
        RecyclerView rows = names.findViewById(R.id.passengersList);
        click(names, R.id.plusOnePassengerButton);
        waitUntil(() -> rows.getChildCount() == 2);
        // Row 1 takes the member id first, so row 0 offering the same id must be refused.
        discount(names, rows, 1, R.id.discount_category_2, 4);
        memberId("HT0000000007");
        waitUntil(() -> text(rows, 1, R.id.et2_).equals("Maria Papadopoulou"));

        discount(names, rows, 0, R.id.discount_category_1, 4);
        // HT123 is refused at once as a malformed id, with no wait for the server.
        memberId("HT123");
        assertEquals(names.getString(R.string.member_id_invalid_value), ShadowToast.getTextOfLatestToast());
        memberId("HT0000000007");
        assertEquals(names.getString(R.string.already_used_member_id), ShadowToast.getTextOfLatestToast());
        // HT0000000099 is well-formed but unknown, and its toast comes only after the server's
        // reply, hence the wait.
        Dialog dialog = memberId("HT0000000099");
        waitUntil(() -> names.getString(R.string.member_id_not_valid_value).equals(ShadowToast.getTextOfLatestToast()));
        dialog.findViewById(R.id.memberIdDialogCancel).performClick();
        // The cancelled dialog leaves row 0 in a loyalty category with no id, which blocks done.
        click(names, R.id.done);
        assertEquals(names.getString(R.string.no_member_ids), ShadowToast.getTextOfLatestToast());

        // Category 0 needs no member id, so the remaining check is the name typed to match row 1.
        discount(names, rows, 0, R.id.discount_category_1, 0);
        type(rows, 0, R.id.et1_, "Maria Papadopoulou");
        click(names, R.id.done);
        assertEquals(names.getString(R.string.same_name), ShadowToast.getTextOfLatestToast());
    }

    /** Five passengers: rows scrolled away and back are bound again and keep what was typed into them. */
    @Test
    public void passengersKeepTheirDetailsWhenTheirRowsScrollAwayAndBack() {
        Names names = names();
        RecyclerView rows = names.findViewById(R.id.passengersList);
        for (int i = 1; i < 5; i++) {
            click(names, R.id.plusOnePassengerButton);
            // row copies i so the lambda gets an effectively final value.
            int row = i;
            waitUntil(() -> rows.findViewHolderForAdapterPosition(row) != null);
            ((EditText) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.et2_)).setText("Passenger " + i);
        }
        // Scrolling far up, down and up again makes rows leave the screen and be bound again.
        for (int dy : new int[]{-10000, 10000, -10000}) rows.scrollBy(0, dy);
        settle();

        ShadowToast.reset();
        click(names, R.id.done);
        // A null toast means the validation found nothing missing.
        assertEquals(null, ShadowToast.getTextOfLatestToast());  // no field is missing
        waitUntil(() -> WebPayment.class.getName().equals(shadowOf(names).peekNextStartedActivity().getComponent().getClassName()));
        List<String> held = new ArrayList<>();
        // The "ticket" extra lists the passengers in row order.
        for (ThePassengers p : shadowOf(names).getNextStartedActivity().<ThePassengers>getParcelableArrayListExtra("ticket")) held.add(p.getName());
        assertEquals(List.of("Anna Ioannou", "Passenger 1", "Passenger 2", "Passenger 3", "Passenger 4"), held);
    }

    private static Dialog memberId(String id) {
        // The latest dialog is expected to be the member id dialog that choosing a loyalty
        // category opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.memberIdDialogField)).setText(id);
        dialog.findViewById(R.id.memberIdDialogProceed).performClick();
        // The dialog is returned so the caller can cancel it after a refused id.
        return dialog;
    }

    /** Opens DiscountsFragment from a passenger's category field and picks a category. */
    private static void discount(Names names, RecyclerView rows, int row, int field, int category) {
        // getChildAt counts laid-out children, not adapter positions, so row matches a passenger
        // only while the list is at the top.
        rows.getChildAt(row).findViewById(field).performClick();
        // DiscountsFragment is added under the tag "Names"; its removal below shows that the
        // choice was taken.
        waitUntil(() -> names.getSupportFragmentManager().findFragmentByTag("Names") != null);
        DialogFragment fragment = (DialogFragment) names.getSupportFragmentManager().findFragmentByTag("Names");
        RecyclerView list = fragment.getDialog().findViewById(R.id.discountsList);
        // Five categories are expected, so category must be 0 to 4.
        waitUntil(() -> list.getChildCount() == 5);
        list.getChildAt(category).findViewById(R.id.discount_row_text).performClick();
        waitUntil(() -> names.getSupportFragmentManager().findFragmentByTag("Names") == null);
    }

    private static void type(RecyclerView rows, int row, int id, String text) {
        ((EditText) rows.getChildAt(row).findViewById(id)).setText(text);
    }

    private static String text(RecyclerView rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * LoginScreen, without login, drawer "reservation", Athens to Thessaloniki in three days, train 50,
     * TicketDetails in class mode (class Β), consent: Names, with passenger 1's name, e-mail and mobile typed.
     */
    private Names names() {
        MainActivity main = booking();
        TicketDetails details = ticketDetails(main);
        // selectClass switches TicketDetails to class mode, which the seat label must then show.
        click(details, R.id.selectClass);
        assertEquals("50: class Β", ((TextView) details.findViewById(R.id.seatLabelButtonDep1)).getText().toString());
        click(details, R.id.done);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.consentPositive).performClick();
        Names names = follow(details, Names.class);
        RecyclerView rows = names.findViewById(R.id.passengersList);
        // Names starts with one passenger row.
        waitUntil(() -> rows.getChildCount() == 1);
        type(rows, 0, R.id.et1_, "Anna Ioannou");
        type(rows, 0, R.id.mail1_, "anna@example.com");
        type(rows, 0, R.id.mobile1_, "6900000003");
        return names;
    }
}
