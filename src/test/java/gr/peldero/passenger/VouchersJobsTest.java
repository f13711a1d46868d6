/*
 * Tests vouchers and points from the profile screen. It checks a voucher number, turns points into
 * a voucher, lists and merges vouchers in ShowMyCoupons, and chooses a promo for a booking. Most
 * steps run through dialogs: answer() fills in the dialog on top, presses its positive button and
 * waits for a different AlertDialog holding the server's reply. profile() and message() come from
 * AccountJobsTest. The expected values depend on the data the server holds for each account, such
 * as voucher amounts, points and the used voucher left out of lists.
 */
package gr.peldero.passenger;

import static gr.peldero.passenger.AccountJobsTest.message;
import static gr.peldero.passenger.AccountJobsTest.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Account.Promos;
import gr.peldero.passenger.Account.ShowMyCoupons;
import gr.peldero.passenger.Fragments.BookingsFR;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class VouchersJobsTest extends AppTestBase {

    /** Presses the positive button of the dialog on top and waits for the reply's dialog. */
    private static AlertDialog answer(Runnable typing) {
        // The asking dialog is captured before typing, so the wait can tell the reply apart from
        // it by identity.
        AlertDialog asking = (AlertDialog) ShadowDialog.getLatestDialog();
        typing.run();
        tap(asking.getButton(Dialog.BUTTON_POSITIVE));
        // Requires both a new dialog and an AlertDialog, so any other dialog shown in between is
        // not taken for the reply.
        waitUntil(() -> ShadowDialog.getLatestDialog() != asking && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog checkVoucher(MainActivity main, String number) {
        click(main, R.id.check_button);
        // The number is typed into the first EditText found in the check dialog's window.
        return answer(() -> edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(number));
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static String field(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String convertPoints(MainActivity main) {
        click(main, R.id.mypoints_button);
        // The points dialog asks for no input, so the typing step is empty.
        return message(answer(() -> { }));
    }

    @Test
    public void checkVouchersAndTurnAllPointsIntoOne() {
        MainActivity main = profile("maria@example.com", "secret123");
        AlertDialog own = checkVoucher(main, "100000000000000017");
        // The 18-digit number is shown in groups of four with the last two digits apart:
        // "100000000000000017" becomes "1000 0000 0000 0000 17".
        assertEquals("1000 0000 0000 0000 17", field(own, R.id.coupon_number));
        assertEquals("10.00€", field(own, R.id.amount));
        assertEquals(main.getString(R.string.no), field(own, R.id.is_used));
        assertEquals("05/2035", field(own, R.id.valid_until));
        assertEquals("Maria Papadopoulou", field(own, R.id.owner));
        // An unknown number gives the non_existent_voucher text followed by a space and the
        // number.
        assertEquals(main.getString(R.string.non_existent_voucher) + " 999999999999999999",
                message(checkVoucher(main, "999999999999999999")));

        String done = convertPoints(main); // 120 points at 0.10 € each
        String prefix = main.getString(R.string.convert_points1) + " ";
        // The reply is convert_points1, the new voucher's id, convert_points2 and the amount; 120
        // points give 12.00€.
        assertTrue(done, done.startsWith(prefix) && done.endsWith(" " + main.getString(R.string.convert_points2) + " 12.00€"));
        // After conversion the points label must end in " 0".
        assertTrue(((TextView) main.findViewById(R.id.valid_points_tv)).getText().toString().endsWith(" 0"));
        // The id is cut out between the prefix and convert_points2. It is shown with group spaces,
        // which are removed before checking it.
        String id = done.substring(prefix.length(), done.indexOf(" " + main.getString(R.string.convert_points2)));
        AlertDialog created = checkVoucher(main, id.replace(" ", ""));
        assertEquals("12.00€", field(created, R.id.amount));
        assertEquals("Maria Papadopoulou", field(created, R.id.owner));
    }

    @Test
    public void noPointsGiveNoVoucher() {
        MainActivity nikos = profile("nikos@example.com", "train2024");
        assertEquals(nikos.getString(R.string.no_points), convertPoints(nikos));
    }

    private static ShowMyCoupons myVouchers(MainActivity main) {
        click(main, R.id.mycoupons_button);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowMyCoupons.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ShowMyCoupons.class, next).setup().get();
    }

    private static RecyclerView rows(ShowMyCoupons list, int count) {
        RecyclerView rv = list.findViewById(R.id.rv);
        waitUntil(() -> rv.getChildCount() == count);
        return rv;
    }

    private static String cell(RecyclerView rv, int row, int id) {
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void tick(RecyclerView rv, int row) {
        rv.getChildAt(row).findViewById(R.id.coupon_sel).performClick();
    }

    /** Merges the ticked vouchers: the reply's message. */
    private static String merge(ShowMyCoupons list) {
        list.findViewById(R.id.merge_button).performClick();
        return message(answer(() -> { }));
    }

    @Test
    public void myVouchersAreListedAndMerged() {
        MainActivity main = profile("maria@example.com", "secret123");
        ShowMyCoupons list = myVouchers(main);
        RecyclerView rv = rows(list, 2); // the used voucher 100000000000000033 is left out
        assertEquals("1000 0000 0000 0000 17", cell(rv, 0, R.id.id));
        assertEquals("05/2035", cell(rv, 0, R.id.expires));
        assertEquals("1000 0000 0000 0000 25", cell(rv, 1, R.id.id));
        assertEquals("5.00€", cell(rv, 1, R.id.value));

        // Ticking both listed vouchers, 10.00€ as the check test showed and 5.00€, must merge into
        // one voucher of 15.00€.
        tick(rv, 0);
        tick(rv, 1);
        assertTrue(merge(list).contains("15.00€"));
        // Waits for the list to drop to one row. rv is the same view, so its first row is read
        // again.
        rows(list, 1);
        assertEquals("15.00€", cell(rv, 0, R.id.value));

        // A new ShowMyCoupons instance, loaded from the server, must list the same single voucher
        // id.
        RecyclerView stored = rows(myVouchers(main), 1);
        assertEquals(cell(rv, 0, R.id.id), cell(stored, 0, R.id.id));
    }

    @Test
    public void mergeSumsTheTickedVouchersAndFailsOnStaleOnes() {
        MainActivity main = profile("maria@example.com", "secret123");
        // Both instances load the same two vouchers, so merging in fresh leaves stale listing
        // vouchers that no longer exist.
        ShowMyCoupons stale = myVouchers(main);
        ShowMyCoupons fresh = myVouchers(main);
        RecyclerView rv = rows(stale, 2);
        Button merge = stale.findViewById(R.id.merge_button);
        // The merge button stays hidden while nothing is ticked.
        assertEquals(View.GONE, merge.getVisibility());

        tick(rv, 0);
        tick(rv, 1);
        assertTrue(merge.isEnabled());
        assertTrue(merge.getText().toString().endsWith("15.00)"));
        // With one voucher ticked there is nothing to merge, so the button disables and its text
        // falls back to plain merge_coupons.
        tick(rv, 1);
        assertFalse(merge.isEnabled());
        assertEquals(stale.getString(R.string.merge_coupons), merge.getText().toString());
        tick(rv, 1);
        assertTrue(merge.getText().toString().endsWith("15.00)"));
        merge.performClick();
        // The confirmation formats 15.0 into merge_coupons_confirm_msg, and the negative button
        // closes it without merging.
        assertEquals(stale.getString(R.string.merge_coupons_confirm_msg, 15.0), message(ShadowDialog.getLatestDialog()));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE));

        RecyclerView other = rows(fresh, 2);
        tick(other, 0);
        tick(other, 1);
        merge(fresh);
        // stale still offers the two vouchers already merged through fresh, so its merge is
        // refused and its adapter keeps both rows.
        assertEquals(stale.getString(R.string.merge_coupons_failed), merge(stale));
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void promoListedAndChosenForBooking() {
        MainActivity main = profile("maria@example.com", "secret123");
        // mypromos_button sits in linearLayout3, which ShowUserFR:132 hides and nothing shows again
        main.findViewById(R.id.mypromos_button).performClick();
        Promos promos = follow(main, Promos.class);
        RecyclerView rv = promos.findViewById(R.id.rv_promos);
        // The promo rows fill in after the screen loads, so the check waits for exactly one child.
        waitUntil(() -> rv.getChildCount() == 1);
        View row = rv.getChildAt(0);
        assertEquals("Winter offer", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertEquals("€5 off your next purchase", ((TextView) row.findViewById(R.id.info)).getText().toString());
        assertEquals(View.GONE, promos.findViewById(R.id.no_promos).getVisibility());

        row.performClick();
        // Accepting the promo starts MainActivity. It must reach BookingsFR with USE_PROMO set and
        // the chosen offer id kept in the static Promos.offer_id.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        MainActivity booking = follow(promos, MainActivity.class);
        waitUntil(() -> AccountJobsTest.screen(booking) instanceof BookingsFR);
        assertTrue(Utils.USE_PROMO);
        assertEquals("PROMO7A", Promos.offer_id);
    }
}
