/*
 * Switches the first-passenger row and the other passenger rows between two layouts. In the
 * free-entry layout the name is typed. In the member-id layout the name row is hidden and a
 * member-id field with a check button appears. hide sets up member-id entry; show fills in the
 * name and member id from a discount record and locks the name; reset returns to free entry. Each
 * step works only on the views of the holder passed in and on RelativeLayout BELOW rules, so the
 * one shared instance keeps no state.
 */
package gr.peldero.passenger.utils;

import android.view.View;
import android.widget.RelativeLayout;

import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.Names;
import gr.peldero.passenger.POJOS.TheDiscountField;
import gr.peldero.passenger.R;

public class ListManager {

    /**
     * Single instance created when the class loads; the private constructor keeps it the only one.
     */
    private static final ListManager ourInstance = new ListManager();

    public static ListManager getInstance() {
        return ourInstance;
    }

    private ListManager() {}

    public void hideFieldOnPassengerOne(Names.NamesAdapter.PassengerOneViewHolder personViewHolder) {

        personViewHolder.nameInput.setVisibility(View.GONE);
        personViewHolder.clearName.setVisibility(View.GONE);
        personViewHolder.divider1c.setVisibility(View.GONE);
        // Re-enabled while hidden; show disables them again and reset leaves them enabled.
        personViewHolder.nameInput.setEnabled(true);
        personViewHolder.clearName.setEnabled(true);
        personViewHolder.et1.setText("");

        // With the name row gone, the member-id input is anchored under divider1a instead. addRule
        // replaces the view's single BELOW rule rather than adding another, so each call moves the
        // view. setLayoutParams must follow so the new rule takes effect.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) personViewHolder.memberIdInput
                .getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.divider1a);
        personViewHolder.memberIdInput.setLayoutParams(params);

        personViewHolder.memberIdInput.setVisibility(View.VISIBLE);
        personViewHolder.dividerMemberIdEmail.setVisibility(View.VISIBLE);
        personViewHolder.checkMemberId.setVisibility(View.VISIBLE);
        personViewHolder.memberIdField.setText("");

        // The mail input moves below the member-id divider, giving the order member id, divider,
        // mail.
        params = (RelativeLayout.LayoutParams) personViewHolder.mailInput.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.dividerMemberIdEmail);
        personViewHolder.mailInput.setLayoutParams(params);
    }

    public void showFieldOnPassengerOne(Names.NamesAdapter.PassengerOneViewHolder personViewHolder, TheDiscountField discountField) {

        personViewHolder.nameInput.setVisibility(View.VISIBLE);
        personViewHolder.divider1c.setVisibility(View.VISIBLE);
        // The name field and its clear button are disabled because the name now comes from the
        // discount record; clearName's visibility is not touched here, so it keeps whatever the
        // previous step set.
        personViewHolder.nameInput.setEnabled(false);
        personViewHolder.clearName.setEnabled(false);
        personViewHolder.et1.setText(discountField.getName());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) personViewHolder.memberIdInput
                .getLayoutParams();
        // The member-id input goes back under divider1c, now that the name row is shown again
        // above it.
        params.addRule(RelativeLayout.BELOW, R.id.divider1c);
        personViewHolder.memberIdInput.setLayoutParams(params);
        personViewHolder.memberIdField.setText(discountField.getMemberId());
    }

    public String resetPassengerOneCell(Names.NamesAdapter.PassengerOneViewHolder personViewHolder) {

        personViewHolder.nameInput.setVisibility(View.VISIBLE);
        personViewHolder.clearName.setVisibility(View.VISIBLE);
        personViewHolder.divider1c.setVisibility(View.VISIBLE);
        personViewHolder.nameInput.setEnabled(true);
        personViewHolder.clearName.setEnabled(true);

        // The member-id views are hidden and emptied, and the mail input returns to directly under
        // the name's divider1c.
        personViewHolder.memberIdInput.setVisibility(View.GONE);
        personViewHolder.dividerMemberIdEmail.setVisibility(View.GONE);
        personViewHolder.checkMemberId.setVisibility(View.GONE);
        personViewHolder.memberIdField.setText("");

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) personViewHolder.mailInput.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.divider1c);
        personViewHolder.mailInput.setLayoutParams(params);

        // When MainActivity.user is set, the name is prefilled with its first and last name joined
        // by one space; otherwise the earlier text stays.
        if (MainActivity.user != null) {
            personViewHolder.et1.setText(MainActivity.user.getName()
                    .concat(" ").concat(MainActivity.user.getLast_name()));
        }

        // Removes any click listener from the check button.
        personViewHolder.checkMemberId.setOnClickListener(null);

        // Returns the member-id field's trimmed text, read after the clear above.
        return personViewHolder.memberIdField.getText().toString().trim();
    }

    /**
     * Same steps as hideFieldOnPassengerOne on the other-passenger views, except that clearMail2
     * is also moved with mailInput2 so the mail's clear button stays on the mail row.
     */
    public void hideFieldOnPassengerN(Names.NamesAdapter.PassengerNViewHolder personViewHolder) {

        personViewHolder.nameInput2.setVisibility(View.GONE);
        personViewHolder.clearName2.setVisibility(View.GONE);
        personViewHolder.divider2c.setVisibility(View.GONE);
        personViewHolder.nameInput2.setEnabled(true);
        personViewHolder.clearName2.setEnabled(true);
        personViewHolder.et2.setText("");

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) personViewHolder.memberIdInputPassenger
                .getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.divider2a);
        personViewHolder.memberIdInputPassenger.setLayoutParams(params);

        personViewHolder.memberIdInputPassenger.setVisibility(View.VISIBLE);
        personViewHolder.dividerMemberIdEmailPassenger.setVisibility(View.VISIBLE);
        personViewHolder.checkMemberIdPassenger.setVisibility(View.VISIBLE);
        personViewHolder.memberIdFieldPassenger.setText("");

        params = (RelativeLayout.LayoutParams) personViewHolder.mailInput2.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.dividerMemberIdEmailPassenger);
        personViewHolder.mailInput2.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) personViewHolder.clearMail2.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.dividerMemberIdEmailPassenger);
        personViewHolder.clearMail2.setLayoutParams(params);
    }

    /**
     * Same steps as showFieldOnPassengerOne, applied to the other-passenger views.
     */
    public void showFieldOnPassengerN(Names.NamesAdapter.PassengerNViewHolder personViewHolder, TheDiscountField discountField) {

        personViewHolder.nameInput2.setVisibility(View.VISIBLE);
        personViewHolder.divider2c.setVisibility(View.VISIBLE);
        personViewHolder.nameInput2.setEnabled(false);
        personViewHolder.clearName2.setEnabled(false);
        personViewHolder.et2.setText(discountField.getName());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) personViewHolder.memberIdInputPassenger
                .getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.divider2c);
        personViewHolder.memberIdInputPassenger.setLayoutParams(params);
        personViewHolder.memberIdFieldPassenger.setText(discountField.getMemberId());
    }

    /**
     * Unlike the first-passenger reset, the name is emptied rather than prefilled, and clearMail2
     * moves back under divider2c together with the mail input.
     */
    public String resetPassengerNCell(Names.NamesAdapter.PassengerNViewHolder personViewHolder) {

        personViewHolder.nameInput2.setVisibility(View.VISIBLE);
        personViewHolder.clearName2.setVisibility(View.VISIBLE);
        personViewHolder.divider2c.setVisibility(View.VISIBLE);
        personViewHolder.nameInput2.setEnabled(true);
        personViewHolder.clearName2.setEnabled(true);
        personViewHolder.memberIdInputPassenger.setVisibility(View.GONE);
        personViewHolder.dividerMemberIdEmailPassenger.setVisibility(View.GONE);
        personViewHolder.checkMemberIdPassenger.setVisibility(View.GONE);
        personViewHolder.memberIdFieldPassenger.setText("");

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) personViewHolder.mailInput2.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.divider2c);
        personViewHolder.mailInput2.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) personViewHolder.clearMail2.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.divider2c);
        personViewHolder.clearMail2.setLayoutParams(params);

        personViewHolder.et2.setText("");
        personViewHolder.checkMemberIdPassenger.setOnClickListener(null);

        // Returns the trimmed member-id text, read after the clear above.
        return personViewHolder.memberIdFieldPassenger.getText().toString().trim();
    }
}
