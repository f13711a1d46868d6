/*
 * Tests the payment screen's rules: when vouchers pay without a gateway, that a voucher held by an
 * unfinished batch is refused to another purchase, how finalize fills each stored ticket, and what
 * unpaid batches show. openPayment builds the extras WebPayment needs from the server's search
 * reply. loginFromPayment logs in from that screen, and PaymentJobsTest imports both. This file in
 * turn imports that class's card, PayPal and dialog helpers. ManualCouponsAdapter.coupons,
 * Names.discounts and MainActivity.user are static state that these steps read or reset.
 */
package gr.peldero.passenger;

import static gr.peldero.passenger.PaymentJobsTest.batchOf;
import static gr.peldero.passenger.PaymentJobsTest.dialogMessage;
import static gr.peldero.passenger.PaymentJobsTest.gatewayReturns;
import static gr.peldero.passenger.PaymentJobsTest.payByCard;
import static gr.peldero.passenger.PaymentJobsTest.payByPayPal;
import static gr.peldero.passenger.PaymentJobsTest.positive;
import static gr.peldero.passenger.PaymentJobsTest.text;
import static gr.peldero.passenger.PaymentJobsTest.toGateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import gr.peldero.passenger.Adapters.ManualCouponsAdapter;
import gr.peldero.passenger.Asyncs.ATDromologia;
import gr.peldero.passenger.POJOS.TheAvailableTrips2;
import gr.peldero.passenger.POJOS.ThePassengers;
import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.POJOS.TheTrainAndSeat;
import gr.peldero.passenger.POJOS.TheTripLegs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PaymentRulesTest extends AppTestBase {

    /** Vouchers pay alone only when their sum covers the total, even with the card chosen. */
    @Test
    public void vouchersFromAccountAndTypedInPayAloneOnlyWhenTheyCoverTheTotal() {
        // One passenger, one way: the total is 16.78, as the shortfall message below shows.
        WebPayment pay = openPayment(false, "Anna Ioannou");
        loginFromPayment(pay);
        // Enables vouchers, then lists the account's vouchers, which needs the login just done.
        click(pay, R.id.use_coupons);
        click(pay, R.id.view_coupons);
        RecyclerView account = coupons();
        // Two account vouchers are expected; both are ticked and added.
        assertEquals(2, account.getChildCount());
        for (int i = 0; i < 2; i++) account.getChildAt(i).findViewById(R.id.checkBox).performClick();
        account.getRootView().findViewById(R.id.add_coupons).performClick();
        // The two ticked vouchers come to 15 together.
        assertEquals(pay.getString(R.string.coupon_sum) + " " + Utils.getFormattedPrice(15, true), text(pay, R.id.enter_coupons_et));

        // 15 does not cover 16.78, so next only reports the shortfall and prepares no batch.
        click(pay, R.id.next);
        waitUntil(() -> "The vouchers cover 15.00 of 16.78 euros".equals(dialogMessage()));
        assertTrue(new DatabaseNew(pay).getNonFinalizedBatches().isEmpty());

        // a typed voucher deleted again takes its value off the dialog's button
        click(pay, R.id.add_coupons);
        // The add-vouchers dialog opens with one empty row for typing a serial.
        RecyclerView typed = coupons();
        ((EditText) typed.getChildAt(0).findViewById(R.id.coupon_et)).setText("100000000000000041");
        // The backend checks the typed serial; is_usable becomes 1 once it is accepted.
        waitUntil(() -> ManualCouponsAdapter.coupons.get(0).getIs_usable() == 1);
        // Deleting the accepted row takes its value back off the add button, which then reads 0.
        typed.getChildAt(0).findViewById(R.id.delete_coupon).performClick();
        assertEquals(pay.getString(R.string.add_coupons) + " (" + Utils.getFormattedPrice(0, true) + ") ",
                ((TextView) typed.getRootView().findViewById(R.id.add_coupons)).getText().toString());
        // Dismissed without adding, so the sum stays at 15.
        ShadowDialog.getLatestDialog().dismiss();

        // Adding the same voucher through typeVoucher raises the sum from 15 to 30, so it is worth
        // 15 here, and 30 covers 16.78.
        typeVoucher(pay, "100000000000000041");
        assertEquals(pay.getString(R.string.coupon_sum) + " " + Utils.getFormattedPrice(30, true), text(pay, R.id.enter_coupons_et));

        // Even with the card chosen, vouchers that cover the total finish the purchase without the
        // gateway: no activity starts and one ticket is stored.
        click(pay, R.id.alpha_checkbox);
        click(pay, R.id.next);
        RecyclerView bought = pay.findViewById(R.id.show_form_rv);
        waitUntil(() -> bought.getAdapter() != null);
        assertEquals(1, bought.getAdapter().getItemCount());
        assertNull(shadowOf(pay).peekNextStartedActivity());
        assertEquals(1, new DatabaseNew(pay).getTicketsNumber());
    }

    /** A voucher pays once: while a batch at the card gateway holds it, a second purchase cannot use it. */
    @Test
    public void voucherHeldByABatchAtTheGatewayIsRefusedToASecondPurchase() {
        // The first purchase takes the voucher to the card gateway and stops there unpaid, so its
        // batch holds the voucher.
        WebPayment first = openPayment(false, "Anna Ioannou");
        click(first, R.id.use_coupons);
        typeVoucher(first, "100000000000000041");
        AlphaBankCredit bank = toGateway(first);

        WebPayment second = openPayment(false, "Petros Ioannou");
        click(second, R.id.use_coupons);
        // The backend check still accepts the serial when it is typed, since typeVoucher waits for
        // is_usable 1; the refusal comes later.
        typeVoucher(second, "100000000000000041");
        payByCard(second);
        // The refusal comes at prepare: payment_failed, then a line naming the voucher, and no
        // gateway is started.
        waitUntil(() -> (second.getString(R.string.payment_failed) + "\nVoucher 100000000000000041 cannot be used").equals(dialogMessage()));
        assertNull(shadowOf(second).peekNextStartedActivity());

        // The first batch then completes normally and yields one ticket.
        server.markPaid(batchOf(bank));
        gatewayReturns(bank, batchOf(bank), "pay");
        RecyclerView bought = bank.findViewById(R.id.show_form_rv);
        waitUntil(() -> bought.getAdapter() != null);
        assertEquals(1, bought.getAdapter().getItemCount());
    }

    /** Types a voucher number into the add-vouchers dialog and adds it once the backend has checked it. */
    private static void typeVoucher(WebPayment pay, String serial) {
        // Opens the add dialog, types into its first row, waits until the backend accepts the
        // serial, then presses add in that dialog.
        click(pay, R.id.add_coupons);
        RecyclerView typed = coupons();
        ((EditText) typed.getChildAt(0).findViewById(R.id.coupon_et)).setText(serial);
        waitUntil(() -> ManualCouponsAdapter.coupons.get(0).getIs_usable() == 1);
        typed.getRootView().findViewById(R.id.add_coupons).performClick();
    }

    /** Finalize fills each stored ticket from its own reply row: same name (or loyalty card) and same train. */
    @Test
    public void paidPayPalFinalizeMatchesTicketsByNameOrCardAndTrain() {
        // Return trip for two passengers; the first has a card number after the slash and so
        // travels as a loyalty member (ekpt 9).
        WebPayment pay = openPayment(true, "Maria Papadopoulou/HT0000000007", "Petros Ioannou");
        DatabaseNew db = payByPayPal(server, pay);
        List<TheTickets> stored = db.getTicketsForAdapter();
        // Two passengers times two directions give four tickets.
        assertEquals(4, stored.size());
        Set<String> nameTrain = new HashSet<>();
        Set<Integer> serials = new HashSet<>();
        for (TheTickets t : stored) {
            // Name plus train must be unique across all four tickets, so each reply row filled a
            // different ticket.
            nameTrain.add(t.getName() + "/" + t.getTrain());
            serials.add(t.getSn());
            // The loyalty member's tickets are expected at 14.26 and the other passenger's at
            // 16.78, within 0.001.
            assertEquals(t.getName().startsWith("Maria") ? 14.26 : 16.78, t.getAmount(), 0.001);
        }
        assertEquals(4, nameTrain.size());
        assertEquals(4, serials.size());
    }

    /** Card and PayPal batches nobody paid: finalize says so, nothing is stored as bought. */
    @Test
    public void unpaidCardOrPayPalFinalizeShowsFailure() {
        WebPayment pay = openPayment(false, "Anna Ioannou");
        AlphaBankCredit bank = toGateway(pay);
        // No markPaid, so the card finalize finds the batch unpaid.
        gatewayReturns(bank, batchOf(bank), "pay");
        waitUntil(() -> bank.getString(R.string.payment_failed2).equals(dialogMessage()));
        assertEquals(0, new DatabaseNew(pay).getTicketsNumber());
        // Clears the first failure dialog so the next wait can only match a new one.
        ShadowDialog.reset();

        // The same screen then tries PayPal; its finalize fails the same way and stores nothing.
        click(pay, R.id.paypal_checkbox);
        click(pay, R.id.next);
        waitUntil(() -> pay.getString(R.string.payment_failed2).equals(dialogMessage()));
        assertEquals(0, new DatabaseNew(pay).getTicketsNumber());
    }

    /**
     * Logs in through the payment screen's login dialog and waits for the static MainActivity.user
     * that a successful login sets.
     */
    static void loginFromPayment(WebPayment pay) {
        click(pay, R.id.login_icon);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.mail_et)).setText("maria@example.com");
        ((EditText) login.findViewById(R.id.password_et)).setText("secret123");
        positive(login);
        waitUntil(() -> MainActivity.user != null);
    }

    /**
     * WebPayment with the extras Names passes: legs from the stand-in's search reply (ATDromologia),
     * tickets and passengers as TicketDetails builds them without seats, filled in as Names does.
     * "Name/card" is a loyalty member (ekpt 9).
     */
    static WebPayment openPayment(boolean withReturn, String... names) {
        // The launched LoginScreen serves as the search's context.
        LoginScreen main = launch();
        List<TheAvailableTrips2> trips = new ArrayList<>();
        // The second argument is 2 for a return search and 1 for one way; results arrive through
        // dromologiaListener.
        ATDromologia search = new ATDromologia(main, withReturn ? 2 : 1);
        search.dromologiaListener = trips::addAll;
        String day = LocalDate.now().plusDays(3).toString();
        // Departs three days ahead. A return comes back two days later, and a one-way search
        // passes the same day twice.
        search.execute(MainActivity.MAIN_URL, "ΑΘΗΝ", "ΛΙΑΝ", day, withReturn ? LocalDate.now().plusDays(5).toString() : day);
        waitUntil(() -> !trips.isEmpty());
        ArrayList<TheTripLegs> go = null, back = null;
        // Keeps the legs of the first trip in each direction, judged by the first leg's isReturn.
        // back stays null for one way, and go must be found or go.get(0) below throws.
        for (TheAvailableTrips2 trip : trips) {
            ArrayList<TheTripLegs> legs = trip.getTripLegs();
            if (legs.get(0).getIsReturn() == 0 && go == null) go = legs;
            if (legs.get(0).getIsReturn() == 1 && back == null) back = legs;
        }
        ArrayList<TheTickets> tickets = new ArrayList<>();
        ArrayList<ThePassengers> passengers = new ArrayList<>();
        for (int p = 0; p < names.length; p++) {
            // Appending a slash makes a plain name split into one part and "name/card" into two,
            // because split drops trailing empty strings: "A B/" gives [A B], and "A/C1/" gives
            // [A, C1].
            String[] nameCard = (names[p] + "/").split("/");
            // A card number makes the passenger a loyalty member (ekpt 9); everyone else gets 1.
            int ekpt = nameCard.length > 1 ? 9 : 1;
            ArrayList<TheTrainAndSeat> seats = new ArrayList<>();
            // There are ten seat slots: 0 to 4 for the outbound legs and 5 to 9 for the return
            // legs. Slot i takes the train of leg i % 5 when that direction exists and has that
            // leg, else null, and i / 5 gives its direction, 0 or 1. On a one-way trip with one
            // leg, only slot 0 gets a train.
            for (int i = 0; i < 10; i++) {
                ArrayList<TheTripLegs> part = i < 5 ? go : back;
                seats.add(new TheTrainAndSeat(i, "", part != null && i % 5 < part.size() ? part.get(i % 5).getTrain() : null, i / 5));
            }
            // Builds one ticket per leg in each travelled direction, numbered by passenger from 1;
            // only the first passenger gets a mobile.
            for (ArrayList<TheTripLegs> part : withReturn ? Arrays.asList(go, back) : Arrays.asList(go)) {
                for (TheTripLegs l : part) {
                    TheTickets t = new TheTickets(p + 1, nameCard[0], l.getDDRO(), l.getDepartDate(), l.getArrivalDate(),
                            l.getFromStation(), l.getToStation(), l.getFromTime(), l.getToTime(), "-", l.getTrain(), l.getIsReturn());
                    t.setEkpt(ekpt);
                    t.setMail("anna@example.com");
                    if (p == 0) t.setMobile("6900000009");
                    tickets.add(t);
                }
            }
            // Seats go as JSON, the card number only for loyalty members (an empty string
            // otherwise), and the trip date is the first outbound leg's.
            passengers.add(new ThePassengers(nameCard[0], "anna@example.com", null, null, ekpt, new Gson().toJson(seats),
                    0d, 0d, go.get(0).getDepartDate(), withReturn ? 1 : 0, p == 0 ? "6900000009" : null, ekpt == 9 ? nameCard[1] : ""));
        }
        // Resets the static discount list so nothing left from an earlier test is applied.
        Names.discounts = new ArrayList<>();
        Intent open = new Intent(main, WebPayment.class);
        open.putParcelableArrayListExtra("ticket", passengers);
        open.putParcelableArrayListExtra("go", go);
        // On a one-way trip the return extra is null.
        open.putParcelableArrayListExtra("return", withReturn ? back : null);
        open.putParcelableArrayListExtra("tickets_new", tickets);
        WebPayment pay = Robolectric.buildActivity(WebPayment.class, open).setup().get();
        // The screen fills its total asynchronously, so it counts as ready once that text is
        // non-empty.
        waitUntil(() -> !text(pay, R.id.total_cost).isEmpty());
        return pay;
    }

    private static RecyclerView coupons() {
        // Waits until the latest dialog is the one holding a vouchers list.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.coupons_rv) != null);
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.coupons_rv);
        int exactly = View.MeasureSpec.EXACTLY;
        // A RecyclerView creates its rows only during layout, so it is measured and laid out at a
        // fixed 1000 by 1500 pixels before callers read rows with getChildAt.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, exactly), View.MeasureSpec.makeMeasureSpec(1500, exactly));
        rv.layout(0, 0, 1000, 1500);
        return rv;
    }
}
