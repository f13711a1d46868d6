/*
 * Collects each passenger's details for a set of tickets passed in through the Intent: name, mail,
 * mobile, discount category and an optional loyalty member id. It then opens WebPayment, either
 * directly or after asking the server to recommend seats. onCreate reads the "tickets_new" and
 * "ticket" lists and requests the discounts, and getListener parses them into the static discounts
 * list and builds NamesAdapter. Each row's TextWatchers write edits straight into the shared
 * passengers list, while discountIndices records the discount chosen per row through
 * setDiscountCategoryIndex. onClick validates everything, copies passenger data onto the tickets
 * with setUpNames, then moves on to payment.
 */
package gr.peldero.passenger;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import gr.peldero.passenger.Asyncs.ATPost;
import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.Fragments.DiscountsFragment;
import gr.peldero.passenger.POJOS.TheDiscountExtras;
import gr.peldero.passenger.POJOS.TheDiscountField;
import gr.peldero.passenger.POJOS.TheDiscounts;
import gr.peldero.passenger.POJOS.TheMailField;
import gr.peldero.passenger.POJOS.ThePassengerOrderField;
import gr.peldero.passenger.POJOS.ThePassengers;
import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.POJOS.TheTrainAndDdro;
import gr.peldero.passenger.swipe.ItemTouchHelperCallback;
import gr.peldero.passenger.swipe.ItemTouchHelperListener;
import gr.peldero.passenger.utils.ListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click handler for the done button, the receiver of the discounts GET response, and
 * the callback DiscountsFragment uses to report the discount picked for a row.
 */
public class Names extends AppCompatActivity implements View.OnClickListener, GET.GETListener, DiscountsFragment.IDiscountCategory {

    /**
     * Same list object that NamesAdapter holds as thePassengers, so text typed into a row is
     * visible here to the validation methods without copying. Index 0 is the first passenger,
     * rendered with the PASSENGER_ONE row.
     */
    private ArrayList<ThePassengers> passengers;
    /**
     * Position in discounts chosen for each row, parallel to passengers. It is pre-filled with
     * five zeros in onCreate, so set(index, ...) works for any row up to MAX_PASSENGERS, and zero
     * selects the first discount, which is also the default label.
     */
    private ArrayList<Integer> discountIndices;
    /**
     * Display strings handed to DiscountsFragment, built in the same order as discounts, so the
     * index the fragment reports back is a valid index into discounts.
     */
    private ArrayList<String> discount_labels;
    private NamesAdapter namesAdapter;
    /**
     * Only assigned in showPassengerCounter, which runs only when swiping is enabled;
     * onItemDismiss relies on it being set.
     */
    private TextView numberOfPassengersField;
    /**
     * One entry per leg per passenger, grouped by passenger order starting at 1, for example two
     * legs and two passengers give orders 1,1,2,2.
     */
    private ArrayList<TheTickets> tickets;

    /**
     * Current passenger count; the validation methods only handle values 1 to 5.
     */
    private int numPassengers;
    /**
     * Ticket count captured in onCreate; addTicket copies exactly this many leading tickets for
     * each new passenger.
     */
    private int numTickets;
    private ImageView done;
    private RecyclerView passengersList;

    /**
     * Static and public, and rebuilt from scratch on every parseDiscountsResponse call.
     */
    public static ArrayList<TheDiscounts> discounts;
    private final int MAX_PASSENGERS = 5;

    /**
     * False until the first global layout of the list; it gates both the relabel pass and the
     * copying of the first passenger's mail to other rows.
     */
    private boolean isInitialized;
    /**
     * Member id most recently typed or confirmed in the member-id dialog, shared by all of that
     * dialog's click handlers.
     */
    private String memberId;
    /**
     * Set to true when the seat recommendation reports too few seats for the chosen class.
     */
    public static boolean shouldFetchSeats;
    /**
     * True between storeSeats and the next onResume, so seats are restored only once per seat
     * request.
     */
    private boolean seatsStored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.names);

        // Both extras must be present: their sizes are read immediately and a missing list would
        // fail here.
        tickets = getIntent().getParcelableArrayListExtra("tickets_new");
        passengers = getIntent().getParcelableArrayListExtra("ticket");
        numTickets = tickets.size();
        numPassengers = passengers.size();

        // Five zero entries, one per possible passenger, so discount choices can be stored by row
        // index without growing the list first.
        discountIndices = new ArrayList<>();
        discountIndices.add(0);
        discountIndices.add(0);
        discountIndices.add(0);
        discountIndices.add(0);
        discountIndices.add(0);

        // The hint appears only the first time, because showHint records a preference flag that
        // hasHintShown reads.
        if (!hasHintShown())
            showHint();

        done = findViewById(R.id.done);
        done.setOnClickListener(this);

        passengersList = findViewById(R.id.passengersList);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.names);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Builds the train query part from the distinct trains in tickets, for example
        // "&trains[0][train]=..&trains[0][ddro]=..", and appends it to the discounts request.
        String trainParams = getUniqueTrains(tickets);
        String url = MainActivity.MAIN_URL + "&c=m.data&op=getEkpt" + trainParams + "&extras=1";
        // Because gListener is this activity, the response arrives in getListener, which builds
        // the whole passenger list; until then the screen has no rows.
        GET get = new GET(this, 0, R.style.spots_dialog, getString(R.string.spots_get_discounts), true, true);
        get.gListener = this;
        get.execute(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // storeSeats saved every seat before the seat request, so returning to this screen copies
        // those saved seats back into passengers and tickets; clearing the flag keeps this from
        // repeating.
        if (seatsStored) {
            resetSeats();
            seatsStored = false;
        }
    }

    @Override
    public void getListener(int type, String result) {
        try {
            // Any parsing failure, including a missing key, ends the screen through a finishing
            // dialog, since no row can be built without discounts.
            parseDiscountsResponse(result);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showFinishDialog(this, getString(R.string.failed_connect), getString(R.string.no_discounts));
            return;
        }
        // Must run after parsing, because the labels are built from the fresh discounts list in
        // the same order.
        setDiscountLabels();

        TheDiscounts discount;
        try {
            // An empty discount list cannot supply the default label that every discountIndices
            // zero points at, so it also ends the screen.
            discount = discounts.get(0);
        } catch (IndexOutOfBoundsException e) {
            Utils.showFinishDialog(this, getString(R.string.failed_connect), getString(R.string.no_discounts));
            return;
        }
        // The first discount's label is the default for every row, matching the zeros already in
        // discountIndices; swipe setup needs namesAdapter, so it has to come after.
        setupPassengersList(discount);
        enablePassengerSwipe();

    }

    @Override
    public void setDiscountCategoryIndex(int index, int discountIndex) {
        discountIndices.set(index, discountIndex);
        boolean greek = Locale.getDefault().getLanguage().equals("el");
        TheDiscounts discount = discounts.get(discountIndex);

        TheDiscountExtras extras = getMemberIdExtra(discount);
        String discountLabel = greek ? discount.getLabel_el() : discount.getLabel_en();

        // Discounts without a member-id extra send a TheDiscountField with hasExtra false, which
        // hides and resets the member-id field if that row shows it.
        if (extras == null) {
            namesAdapter.notifyItemChanged(index, new TheDiscountField(discountLabel, false));
        } else {
            // For a discount that needs a member id, the row is marked hasExtra true and hideField
            // true, and the dialog asks for the id. The dialog later flips hideField to false on a
            // successful lookup so the row shows the verified member.
            TheDiscountField fieldData = new TheDiscountField(greek ? discount.getLabel_el() : discount.getLabel_en(), true);
            fieldData.setHideField(true);
            showHtCardDialog(extras, fieldData, discountLabel, index, greek);
            namesAdapter.notifyItemChanged(index, fieldData);
        }
    }

    /**
     * Swipe enabled when only 1 passenger and there are NO splitted tickets
     */
    private void enablePassengerSwipe() {
        // The ItemTouchHelperCallback is given the adapter, so a swipe on a row ends up in
        // NamesAdapter.onItemDismiss; the plus counter is shown only in this same case.
        boolean isSwipeEnabled = isSwipeAllowed(tickets, numPassengers);
        if (isSwipeEnabled) {
            ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(namesAdapter);
            new ItemTouchHelper(callback).attachToRecyclerView(passengersList);
            showPassengerCounter();
        }
    }

    /**
     * Same locale test as the rest of the screen: a default language of "el" chooses the _el
     * labels, anything else the _en labels.
     */
    private void setupPassengersList(TheDiscounts discount) {
        boolean greek = Locale.getDefault().getLanguage().equals("el");
        String discountLabel = greek ? discount.getLabel_el() : discount.getLabel_en();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        passengersList.setLayoutManager(layoutManager);
        // Registered before the adapter is set, so the first layout only flips isInitialized and
        // no relabel pass runs during initial binding.
        setRecyclerFilledListener();
        namesAdapter = new NamesAdapter(getSupportFragmentManager(), passengers, discountLabel);
        passengersList.setAdapter(namesAdapter);
    }

    /**
     * Rebuilds the fragment's labels as label plus " : " plus help when help is non-empty,
     * otherwise the bare label; for example label "L" with help "H" gives "L : H" and with empty
     * help gives "L".
     */
    private void setDiscountLabels() {
        discount_labels = new ArrayList<>();
        for (TheDiscounts discount : discounts) {
            if (Locale.getDefault().getLanguage().equals("el")) {
                discount_labels.add(discount.getLabel_el() + (discount.getHelp_el().isEmpty() ? discount.getHelp_el() : " : " + discount.getHelp_el()));
            } else {
                discount_labels.add(discount.getLabel_en() + (discount.getHelp_en().isEmpty() ? discount.getHelp_en() : " : " + discount.getHelp_en()));
            }
        }
    }

    /**
     * @return true if enabling swipe
     */
    private boolean isSwipeAllowed(ArrayList<TheTickets> tickets, int numPassengers) {
        // numPassengers here is the count received in the Intent, so a booking that arrives with
        // two or more passengers never gets swipe or the plus button.
        if (numPassengers > 1) {
            return false;
        }
        for (TheTickets ticket : tickets) {
            // A seat containing "/" is treated as a split ticket, and any one of them disables
            // swipe for the whole booking.
            if (ticket.getSeat().contains("/")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Makes the passenger counter visible and wires the plus button. Each press grows passengers,
     * discountIndices and tickets together so they stay index-aligned, then inserts the new last
     * row, for example going from 1 to 2 inserts at position 1.
     */
    private void showPassengerCounter() {
        RelativeLayout passengerCounter = findViewById(R.id.passengerCounter);
        ImageView plus = findViewById(R.id.plusOnePassengerButton);
        numberOfPassengersField = findViewById(R.id.numberOfPassengersField);

        passengerCounter.setVisibility(View.VISIBLE);

        numberOfPassengersField.setText(String.valueOf(numPassengers));
        plus.setOnClickListener(v -> {
            // The cap is MAX_PASSENGERS; presses beyond it only show a toast and change nothing.
            if (numPassengers < MAX_PASSENGERS) {
                numberOfPassengersField.setText(String.valueOf(++numPassengers));
                addPassenger();
                addDiscountIndex();
                addTicket();

                // The adapter size is passengers.size(), so the insert notification must follow
                // addPassenger, otherwise RecyclerView would see inconsistent counts.
                namesAdapter.notifyItemInserted(numPassengers - 1);
                passengersList.scrollToPosition(numPassengers - 1);
            } else {
                Utils.showToast(Names.this, getString(R.string.max_number_of_passengers_reached));
            }
        });
    }

    /**
     * Relabels passengers 2 to n once the list has been laid out
     */
    private void setRecyclerFilledListener() {
        // One-shot listener that removes itself after its first callback. The first call after
        // setupPassengersList only marks the list initialised. Calls registered later by
        // onItemDismiss send a ThePassengerOrderField payload to rows 1 to n-1 numbered i+1, so
        // after removing row 1 of three, the old third row is renumbered 2.
        passengersList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isInitialized) {
                    int numberOfPassengers = namesAdapter.getItemCount();
                    for (int i = 1; i < numberOfPassengers; i++) {
                        String passenger_label = String.format(getString(R.string.passenger2), i + 1);
                        namesAdapter.notifyItemChanged(i, new ThePassengerOrderField(passenger_label));
                    }
                } else {
                    isInitialized = true;
                }
                passengersList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void addPassenger() {
        // The new passenger copies seat, full price, ddro and return flag from the first
        // passenger, and leaves the remaining constructor values null, -1, 0 or empty. The null
        // name shows as empty in autoFillLoggedIn for later rows.
        ThePassengers passenger = passengers.get(0);
        passengers.add(new ThePassengers(null, null, null, null, -1, passenger.getSeat(), passenger.getFullPrice(),
                0, passenger.getDdro(), passenger.getHasReturn(), null, ""));
    }

    private void removePassenger(int index) {
        passengers.remove(index);
    }

    private void addDiscountIndex() {
        // The list already holds five zeros from onCreate, so this only adds back an entry that
        // removeDiscountIndex took out, and it never grows past MAX_PASSENGERS.
        if (discountIndices.size() < MAX_PASSENGERS)
            discountIndices.add(0);
    }

    private void removeDiscountIndex(int index) {
        // Shifts later rows' choices down by one, matching the passengers.remove done for the same
        // index.
        discountIndices.remove(index);
    }

    /**
     * Copies the first numTickets tickets, which are the legs of the original single passenger
     * since swipe requires one. Each copy keeps the same route and seat under the next passenger
     * order. For example, legs with orders 1,1 gain two more with order 2.
     */
    private void addTicket() {
        //last element
        int passenger_order = tickets.get(tickets.size() - 1).getPassengerOrder() + 1;
        for (int i = 0; i < numTickets; i++) {
            TheTickets ticket = tickets.get(i);
            tickets.add(new TheTickets(passenger_order, String.valueOf(passenger_order), ticket.getDdro(), ticket.getDepartDate(), ticket.getArriveDate(),
                    ticket.getDepStation(), ticket.getArrStation(), ticket.getDepTime(), ticket.getArrTime(), ticket.getSeat(), ticket.getTrain(), ticket.getIsReturn()));
        }
    }

    /**
     * Deletes every leg of the removed passenger, then renumbers the rest in consecutive blocks of
     * legs-per-passenger. It needs passengers already shortened. Example: orders 1,1,2,2,3,3 with
     * order 2 removed leave 1,1,3,3; legs = 4 / 2 = 2, so indices 0 and 2 start new blocks and the
     * result is 1,1,2,2.
     */
    private void removeTicket(int p_order) {
        ArrayList<TheTickets> to_remove = new ArrayList<>();
        for (TheTickets ticket : tickets) {
            if (ticket.getPassengerOrder() == p_order) {
                to_remove.add(ticket);
            }
        }
        tickets.removeAll(to_remove);

        //Then we change passenger order of the ticket
        int counter = 0;
        int length = tickets.size();
        int numberOfLegsPerPassenger = tickets.size() / passengers.size();
        for (int i = 0; i < length; i++) {
            if (i % numberOfLegsPerPassenger == 0)
                counter++;
            tickets.get(i).setPassengerOrder(counter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow behaves like the back button; the event is still passed on to the
        // superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void proceedToPayment() {
        // Used when no seat check is needed; forwards the "go", "return" and "tickets_new" extras
        // by reading them again from the Intent, alongside the passengers list.
        Intent open = new Intent(this, WebPayment.class);
        open.putParcelableArrayListExtra("ticket", passengers);
        open.putParcelableArrayListExtra("go", getIntent().getParcelableArrayListExtra("go"));
        open.putParcelableArrayListExtra("return", getIntent().getParcelableArrayListExtra("return"));
        open.putParcelableArrayListExtra("tickets_new", getIntent().getParcelableArrayListExtra("tickets_new"));

        startActivity(open);
    }

    private void proceedToPayment(ArrayList<ThePassengers> passengers, ArrayList<TheTickets> tickets) {
        // Used after a successful seat recommendation, so it forwards the ticket list that
        // ParseJSON.parseSeats was given instead of re-reading "tickets_new".
        Intent open = new Intent(this, WebPayment.class);
        open.putParcelableArrayListExtra("ticket", passengers);
        open.putParcelableArrayListExtra("go", getIntent().getParcelableArrayListExtra("go"));
        open.putParcelableArrayListExtra("return", getIntent().getParcelableArrayListExtra("return"));
        open.putParcelableArrayListExtra("tickets_new", tickets);

        startActivity(open);
    }

    @Override
    public void onClick(View v) {
        // Checks run in a fixed order and the first failure shows a toast and stops. The order is:
        // required member ids, names, mails, then the first passenger's mobile. Only after those
        // does setUpNames trim the names and copy them onto tickets, so the duplicate checks
        // compare trimmed values.
        if (v.getId() == done.getId()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            if (areMemberIdsVoid()) {
                Utils.showToast(this, getString(R.string.no_member_ids));
                return;
            } else {
                if (areNamesVoid()) {
                    Utils.showToast(this, getString(R.string.no_passenger_names));
                    return;
                } else {
                    if (!isValidEmail()) {
                        Utils.showToast(this, getString(R.string.invalid_mail));
                        return;
                    } else {
                        // Only the first passenger's mobile is required; the other rows have no
                        // mobile field.
                        if (passengers.get(0).getMobileNumber().isEmpty()) {
                            Utils.showToast(this, getString(R.string.no_phone));
                            return;
                        } else {
                            setUpNames();
                            if (checkDuplicateMemberIDs()) {
                                Utils.showToast(this, getString(R.string.same_member_id));
                                return;
                            }
                            if (checkDuplicateNames()) {
                                Utils.showToast(this, getString(R.string.same_name));
                                return;
                            }
                            // Continues only when no ticket carries an ekpt of 0; otherwise the
                            // click ends without a message.
                            if (allTicketsHaveDiscounts()) {
                                ArrayList<TheTickets> ticketsWithDiscounts = getIntent().getParcelableArrayListExtra("tickets_new");
                                String theClass = getSelectedClass(ticketsWithDiscounts);
                                // An empty class means no leg of passenger 1 has a plain seat
                                // value (every one is "-" or contains "/"), so there is nothing to
                                // allocate and payment opens directly.
                                if (theClass.equals("")) {
                                    proceedToPayment();
                                } else {
                                    //Check if there are available seats
                                    String urlData = buildUrlData(ticketsWithDiscounts, passengers.size());
                                    // Seats are saved before the request because parseSeats is
                                    // handed passengers and tickets, and onResume puts the saved
                                    // values back when the user returns.
                                    storeSeats();
                                    GET request = new GET(this, 0, R.style.spots_dialog, getString(R.string.spots_allocation), true, true);
                                    request.gListener = (i, result) -> {
                                        try {
                                            JSONObject object = new JSONObject(result);
                                            // A true result goes to payment with the same lists. A
                                            // false result explains that the class lacks enough
                                            // seats and raises shouldFetchSeats, while an
                                            // unparsable response shows an allocation error.
                                            if (ParseJSON.parseSeats(passengers, ticketsWithDiscounts, object, theClass)) {
                                                proceedToPayment(passengers, ticketsWithDiscounts);
                                            } else {
                                                Utils.showInformativeMessage(this,
                                                        getString(R.string.not_enough_seats_header),
                                                        String.format(getString(R.string.not_enough_seats_message), theClass));
                                                shouldFetchSeats = true;
                                            }
                                        } catch (JSONException e) {
                                            Utils.showInformativeMessage(this,
                                                    R.string.error_allocating_seats_header,
                                                    R.string.error_allocating_seats_message);
                                        }

                                    };
                                    request.execute(MainActivity.MAIN_URL + urlData);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * value is the integer view type returned by getItemViewType and compared in
     * onCreateViewHolder: position 0 uses PASSENGER_ONE, every other position PASSENGER_N.
     */
    private enum RowType {
        PASSENGER_ONE(0), PASSENGER_N(1);

        private final int value;

        RowType(int value) {
            this.value = value;
        }
    }

    boolean areNamesVoid() {
        // True when any of the first numPassengers passengers has an empty name; counts outside 1
        // to 5 fall through to false.
        if (numPassengers == 1) {
            return passengers.get(0).getName().isEmpty();
        } else if (numPassengers == 2) {
            return passengers.get(0).getName().isEmpty() || passengers.get(1).getName().isEmpty();
        } else if (numPassengers == 3) {
            return passengers.get(0).getName().isEmpty() || passengers.get(1).getName().isEmpty() || passengers.get(2).getName().isEmpty();
        } else if (numPassengers == 4) {
            return passengers.get(0).getName().isEmpty() || passengers.get(1).getName().isEmpty() || passengers.get(2).getName().isEmpty() || passengers.get(3).getName().isEmpty();
        } else if (numPassengers == 5) {
            return passengers.get(0).getName().isEmpty() || passengers.get(1).getName().isEmpty() || passengers.get(2).getName().isEmpty() || passengers.get(3).getName().isEmpty() || passengers.get(4).getName().isEmpty();
        }
        return false;
    }

    boolean areMemberIdsVoid() {
        // A passenger fails only when both hold: the member id is empty and the passenger's ekpt
        // belongs to a discount that asks for a loyalty member id. Empty ids under ordinary
        // discounts pass.
        if (numPassengers == 1) {
            return passengers.get(0).getMemberId().isEmpty() && hasExtras(passengers.get(0).getEkpt());
        } else if (numPassengers == 2) {
            return (passengers.get(0).getMemberId().isEmpty() && hasExtras(passengers.get(0).getEkpt()))
                    || (passengers.get(1).getMemberId().isEmpty() && hasExtras(passengers.get(1).getEkpt()));
        } else if (numPassengers == 3) {
            return (passengers.get(0).getMemberId().isEmpty() && hasExtras(passengers.get(0).getEkpt()))
                    || (passengers.get(1).getMemberId().isEmpty() && hasExtras(passengers.get(1).getEkpt()))
                    || (passengers.get(2).getMemberId().isEmpty() && hasExtras(passengers.get(2).getEkpt()));
        } else if (numPassengers == 4) {
            return (passengers.get(0).getMemberId().isEmpty() && hasExtras(passengers.get(0).getEkpt()))
                    || (passengers.get(1).getMemberId().isEmpty() && hasExtras(passengers.get(1).getEkpt()))
                    || (passengers.get(2).getMemberId().isEmpty() && hasExtras(passengers.get(2).getEkpt()))
                    || (passengers.get(3).getMemberId().isEmpty() && hasExtras(passengers.get(3).getEkpt()));
        } else if (numPassengers == 5) {
            return (passengers.get(0).getMemberId().isEmpty() && hasExtras(passengers.get(0).getEkpt()))
                    || (passengers.get(1).getMemberId().isEmpty() && hasExtras(passengers.get(1).getEkpt()))
                    || (passengers.get(2).getMemberId().isEmpty() && hasExtras(passengers.get(2).getEkpt()))
                    || (passengers.get(3).getMemberId().isEmpty() && hasExtras(passengers.get(3).getEkpt()))
                    || (passengers.get(4).getMemberId().isEmpty() && hasExtras(passengers.get(4).getEkpt()));
        }
        return false;
    }

    private boolean isValidEmail() {
        // Every passenger's mail must be non-empty and match Patterns.EMAIL_ADDRESS. Other rows
        // usually hold a copy of the first passenger's mail, and a count outside 1 to 5 returns
        // false, which blocks payment.
        if (numPassengers == 1) {
            String mail = passengers.get(0).getMail();
            return !(TextUtils.isEmpty(mail) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches());
        } else if (numPassengers == 2) {
            String mail = passengers.get(0).getMail();
            String mail2 = passengers.get(1).getMail();
            return !(TextUtils.isEmpty(mail) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches())
                    && !(TextUtils.isEmpty(mail2) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail2).matches());
        } else if (numPassengers == 3) {
            String mail = passengers.get(0).getMail();
            String mail2 = passengers.get(1).getMail();
            String mail3 = passengers.get(2).getMail();
            return !(TextUtils.isEmpty(mail) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches())
                    && !(TextUtils.isEmpty(mail2) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail2).matches())
                    && !(TextUtils.isEmpty(mail3) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail3).matches());
        } else if (numPassengers == 4) {
            String mail = passengers.get(0).getMail();
            String mail2 = passengers.get(1).getMail();
            String mail3 = passengers.get(2).getMail();
            String mail4 = passengers.get(3).getMail();
            return !(TextUtils.isEmpty(mail) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches())
                    && !(TextUtils.isEmpty(mail2) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail2).matches())
                    && !(TextUtils.isEmpty(mail3) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail3).matches())
                    && !(TextUtils.isEmpty(mail4) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail4).matches());
        } else if (numPassengers == 5) {
            String mail = passengers.get(0).getMail();
            String mail2 = passengers.get(1).getMail();
            String mail3 = passengers.get(2).getMail();
            String mail4 = passengers.get(3).getMail();
            String mail5 = passengers.get(4).getMail();
            return !(TextUtils.isEmpty(mail) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches())
                    && !(TextUtils.isEmpty(mail2) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail2).matches())
                    && !(TextUtils.isEmpty(mail3) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail3).matches())
                    && !(TextUtils.isEmpty(mail4) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail4).matches())
                    && !(TextUtils.isEmpty(mail5) || !android.util.Patterns.EMAIL_ADDRESS.matcher(mail5).matches());
        }
        return false;
    }

    private boolean isValidMemberId(String pattern, String memberId) {
        // Rejects null, any space or newline, and any value that does not match the whole
        // validator regex. For example, with a pattern of digits only, "12 3" fails on the space
        // before the regex is tried. The pattern is compiled on every call.
        boolean result = true;
        if (memberId == null) {
            result = false;
        } else if (memberId.contains(" ")) {
            result = false;
        }else if (memberId.contains("\n")) {
            result = false;
        } else if (! Pattern.compile(pattern).matcher(memberId).matches()) {
            result = false;
        }

        return result;
    }

    /**
     * Shows a one-time hint dialog about selecting discounts
     */
    private void showHint() {
        // The dialog cannot be cancelled by touching outside or pressing back; only the close
        // button, whose handler does nothing extra, dismisses it.
        View hint_dialog_view = getLayoutInflater().inflate(R.layout.hint_select_discount, null);
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setPositiveButton(getString(R.string.close), (dialogInterface, which) -> {

                }).create();

        View v = LayoutInflater.from(this).inflate(R.layout.dialog_header, null);
        TextView tv = v.findViewById(R.id.tv);
        tv.setText(getString(R.string.names_hint_title));
        dialog.setCustomTitle(v);
        dialog.setView(hint_dialog_view);
        dialog.getWindow().getAttributes().windowAnimations = R.style.zoom;
        dialog.setCancelable(false);
        dialog.show();

        // The flag is written as soon as the dialog opens, so the hint does not come back even if
        // the screen is left before it is closed; getPreferences stores it per activity.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean("shown_names", true);
        editor.apply();
    }

    private boolean hasHintShown() {
        // Defaults to false, so a fresh install shows the hint.
        return getPreferences(MODE_PRIVATE).getBoolean("shown_names", false);
    }

    private void parseDiscountsResponse(String data) throws Exception {
        // Expects an object whose "data" holds an "ekpt" array; any missing key or wrong type
        // throws, and getListener turns that into a finishing dialog.
        discounts = new ArrayList<>();
        JSONObject object = new JSONObject(data);
        JSONObject info = object.getJSONObject("data");
        JSONArray array = info.getJSONArray("ekpt");

        boolean filterDiscounts = false;
        // The filter is decided by the first ticket's train only, so later legs on other trains
        // get the same filtered list.
        String train = tickets.get(0).getTrain();
        if (train.equals("3800") || train.equals("3801") || train.equals("3802") || train.equals("3803")
                || train.equals("7800") || train.equals("7801")) {
            filterDiscounts = true;
        }

        // These trains only get discounts 1 and 3
        for (int i = 0; i < array.length(); i++) {
            JSONObject inside = array.getJSONObject(i);
            int ekpt = inside.getInt("ekpt");

            if (filterDiscounts && ekpt != 1 && ekpt != 3) {
                continue;
            }

            String label_el = inside.getString("label_el");
            String label_en = inside.getString("label_en");
            String help_el = inside.getString("help_el");
            String help_en = inside.getString("help_en");
            // The literal text "null" in a help field is stored as an empty string, so
            // setDiscountLabels then shows the bare label.
            help_el = help_el.equals("null") ? "" : help_el;
            help_en = help_en.equals("null") ? "" : help_en;
            double percentage = inside.getDouble("percentage");
            int apply_early_discount = inside.getInt("apply_early_discount");
            int apply_web_discount = inside.getInt("apply_web_discount");
            int apply_return_discount = inside.getInt("apply_return_discount");
            // A JSON null for "extras" leaves an empty list instead of null, which lets
            // getMemberIdExtra call size() on every discount.
            boolean hasExtras = !inside.isNull("extras");
            List<TheDiscountExtras> extras = new ArrayList<>();
            if (hasExtras) {
                JSONArray extrasArray = inside.getJSONArray("extras");
                for (int j = 0, length = extrasArray.length(); j < length; j++) {
                    JSONObject extraObject = extrasArray.getJSONObject(j);
                    extras.add(new TheDiscountExtras(extraObject.getInt("ekpt"),
                            extraObject.getString("info"),
                            extraObject.getString("typos"),
                            extraObject.getInt("is_required"),
                            extraObject.getString("label_el"),
                            extraObject.getString("label_en"),
                            extraObject.getString("validator")));
                }
            }

            discounts.add(new TheDiscounts(ekpt, label_el, label_en, help_el, help_en, percentage,
                    apply_early_discount, apply_return_discount, apply_web_discount, extras));
        }
    }

    private String getUniqueTrains(ArrayList<TheTickets> tickets) {
        // Keeps the first ticket seen for each train number, with that ticket's ddro, in ticket
        // order; the HashSet only tracks what has been seen. Example: trains T1, T1, T2 produce
        // two entries, indexed 0 and 1.
        Set<String> seen = new HashSet<>();
        List<TheTrainAndDdro> result = new ArrayList<>();
        for (TheTickets ticket : tickets) {
            if (!seen.contains(ticket.getTrain())) {
                seen.add(ticket.getTrain());
                result.add(new TheTrainAndDdro(ticket.getTrain(), ticket.getDdro()));
            }
        }

        StringBuilder builder = new StringBuilder();
        String param = "trains";
        String trainKey = "train";
        String ddroKey = "ddro";
        int size = result.size();
        // For each kept train, appends two indexed parameters, for example
        // "&trains[0][train]=T1&trains[0][ddro]=D1"; values are appended as they are, without URL
        // encoding.
        for (int i = 0; i < size; i++) {
            builder.append("&")
                    .append(param)
                    .append("[")
                    .append(i)
                    .append("]")
                    .append("[")
                    .append(trainKey)
                    .append("]")
                    .append("=")
                    .append((result.get(i).getTrain()))
                    .append("&")
                    .append(param)
                    .append("[")
                    .append(i)
                    .append("]")
                    .append("[")
                    .append(ddroKey)
                    .append("]")
                    .append("=")
                    .append((result.get(i).getDdro()));
        }

        return builder.toString();
    }

    /**
     * Renders one row per entry of the activity's passengers list. A full bind wires TextWatchers
     * that write edits back into that list. Targeted updates arrive as payloads: TheDiscountField,
     * ThePassengerOrderField and TheMailField, all handled by setPayload.
     */
    public class NamesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperListener {
        ArrayList<ThePassengers> thePassengers;
        FragmentManager fragmentManager;
        String discountLabel;

        /**
         * thePassengers is the activity's list itself, so adding or removing there changes
         * getItemCount directly.
         */
        NamesAdapter(FragmentManager fragmentManager, ArrayList<ThePassengers> thePassengers, String discountLabel) {
            this.fragmentManager = fragmentManager;
            this.thePassengers = thePassengers;
            this.discountLabel = discountLabel;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Row 0 inflates the layout with mobile and mail entry; every other row inflates the
            // shorter layout with a passenger number label.
            if (viewType == RowType.PASSENGER_ONE.value) {
                //passenger one
                holder = new PassengerOneViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.names_passenger_one_row, parent, false));
            } else {
                //passenger n
                holder = new PassengerNViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.names_passenger_two_row, parent, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
            // RecyclerView calls this overload for every bind. A non-empty payload list only
            // patches the row, while an empty list does a full bind that adds listeners, fills
            // fields and sets the default discount state.
            if (holder instanceof PassengerOneViewHolder) {
                if (!payloads.isEmpty()) {
                    setPayload(holder, payloads);
                } else {
                    ((PassengerOneViewHolder) holder).discountCategory1.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            //Upon change we get the current passenger and update his EKPT, based on the indices of the discounts
                            thePassengers.get(holder.getBindingAdapterPosition()).setEkpt(discounts.get(discountIndices.get(holder.getBindingAdapterPosition())).getEkpt());
                        }
                    });

                    PassengerOneViewHolder viewHolder = (PassengerOneViewHolder) holder;
                    viewHolder.et1.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Names are stored trimmed, so leading or trailing spaces never reach
                            // the empty-name or duplicate checks.
                            String obtained = s.toString().trim();
                            thePassengers.get(holder.getBindingAdapterPosition()).setName(obtained);
                        }
                    });

                    viewHolder.memberIdField.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String obtained = s.toString().trim();
                            thePassengers.get(holder.getBindingAdapterPosition()).setMemberId(obtained);
                        }
                    });

                    viewHolder.mail1.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            ThePassengers passenger = thePassengers.get(holder.getBindingAdapterPosition());
                            String obtained = s.toString().trim();
                            passenger.setMail(obtained);
                            // Before the first layout, isInitialized is false and the mail is only
                            // stored. Afterwards every mail change is pushed to the other rows,
                            // which makes their mail fields copies of the first passenger's.
                            if (isInitialized)
                                updateMailField(passenger);
                        }
                    });

                    viewHolder.mobile1.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String obtained = s.toString().trim();
                            thePassengers.get(holder.getBindingAdapterPosition()).setMobileNumber(obtained);
                        }
                    });

                    // Order matters here. The label is set first; autoFill's setText calls then
                    // fire the watchers added above and store the filled values into the
                    // passenger; only then is the initial member-id state applied.
                    setUpViews(holder, discountLabel, position);
                    autoFillLoggedIn(viewHolder);
                    viewHolder.clearName.setOnClickListener(v -> viewHolder.et1.getText().clear());
                    viewHolder.clearMail.setOnClickListener(v -> viewHolder.mail1.getText().clear());
                    viewHolder.clearMobile.setOnClickListener(v -> viewHolder.mobile1.getText().clear());
                    // The fragment is given the row's current position and the label list, and
                    // reports back through setDiscountCategoryIndex.
                    viewHolder.discountCategory1.setOnClickListener(v -> DiscountsFragment.newInstance(holder.getBindingAdapterPosition(), discount_labels).show(fragmentManager, "Names"));

                    // Applies the hidden member-id state when the default label belongs to a first
                    // discount that needs a member id.
                    setPayload(holder, discountLabel);
                }
            } else {
                if (!payloads.isEmpty()) {
                    setPayload(holder, payloads);
                } else {
                    PassengerNViewHolder viewHolder = (PassengerNViewHolder) holder;

                    // A recycled view may still show the member-id field from a previous row, so
                    // it is reset before the row is reused.
                    if (viewHolder.memberIdInputPassenger.getVisibility() == View.VISIBLE) {
                        ListManager.getInstance().resetPassengerNCell(viewHolder);
                    }

                    // Rows are numbered from position + 1, so position 1 reads as passenger 2;
                    // later removals renumber through ThePassengerOrderField payloads.
                    String passenger_label = String.format(getString(R.string.passenger2), position + 1);
                    viewHolder.passenger2Label.setText(passenger_label);
                    viewHolder.discountCategory2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            ThePassengers passenger = thePassengers.get(holder.getBindingAdapterPosition());
                            // Besides the ekpt, this copies the discount's Greek and English
                            // labels onto the passenger, so setUpViews can show the chosen
                            // discount if the row is bound again.
                            passenger.setEkpt(discounts.get(discountIndices.get(holder.getBindingAdapterPosition())).getEkpt());
                            setPassengerDiscountLabels(passenger);
                        }
                    });

                    viewHolder.et2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String obtained = s.toString().trim();
                            thePassengers.get(holder.getBindingAdapterPosition()).setName(obtained);
                        }
                    });

                    viewHolder.memberIdFieldPassenger.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String obtained = s.toString().trim();
                            thePassengers.get(holder.getBindingAdapterPosition()).setMemberId(obtained);
                        }
                    });

                    viewHolder.mail2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String obtained = s.toString().trim();
                            thePassengers.get(holder.getBindingAdapterPosition()).setMail(obtained);
                        }
                    });

                    setUpViews(holder, discountLabel, position);
                    // Later rows get their own stored name, or an empty string when it is still
                    // null, and always the first passenger's mail.
                    autoFillLoggedIn(viewHolder, position);
                    viewHolder.clearName2.setOnClickListener(v -> viewHolder.et2.getText().clear());
                    viewHolder.clearMail2.setOnClickListener(v -> viewHolder.mail2.getText().clear());
                    // Same fragment flow as row 0, using the position at click time so a
                    // renumbered row reports its current index.
                    viewHolder.discountCategory2.setOnClickListener(v -> DiscountsFragment.newInstance(holder.getBindingAdapterPosition(), discount_labels).show(fragmentManager, "Names"));

                    setPayload(holder, discountLabel);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            //Unused
        }

        @Override
        public int getItemCount() {
            // Follows the shared passengers list, so that list must change before insert or remove
            // notifications are sent.
            return thePassengers.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return RowType.PASSENGER_ONE.value;
            } else {
                return RowType.PASSENGER_N.value;
            }
        }

        @Override
        public void onItemDismiss(RecyclerView.ViewHolder holder, int position) {
            // The first passenger can never be removed. The tickets for a row at position p carry
            // order p + 1, so a swipe on row 2 removes order 3. Lists are shortened before
            // notifyItemRemoved, and the relabel listener is registered so the next layout
            // renumbers the remaining rows.
            if (position > 0) { //passenger one should not be deleted
                numberOfPassengersField.setText(String.valueOf(--numPassengers));
                removePassenger(position);
                removeDiscountIndex(position);
                removeTicket(position+1);  //The removed item is at position p, thus the one to be removed is p+1
                setRecyclerFilledListener();
                notifyItemRemoved(position);
            }
        }

        /**
         * @param viewHolder PassengerOneViewHolder
         * Autofills the first passenger's name, mail and mobile from the logged in user
         */
        private void autoFillLoggedIn(PassengerOneViewHolder viewHolder) {
            String fullName = "";
            String mail = "";
            String mobileNumber = "";
            // With no logged-in user all three values stay empty strings, and setting them still
            // fires the watchers, so the passenger's name, mail and mobile become "" rather than
            // staying null.
            if (MainActivity.user != null) {
                fullName = MainActivity.user.getName().concat(" ").concat(MainActivity.user.getLast_name());
                mail = MainActivity.user.getMail();
                mobileNumber = MainActivity.user.getMobile();
            }
            if (thePassengers.get(0).getName() != null) { // the row bound again: keep what the passenger holds
                fullName = thePassengers.get(0).getName();
                mail = thePassengers.get(0).getMail();
                mobileNumber = thePassengers.get(0).getMobileNumber();
            }

            viewHolder.et1.setText(fullName);
            viewHolder.mail1.setText(mail);
            viewHolder.mobile1.setText(mobileNumber);
        }

        private void autoFillLoggedIn(PassengerNViewHolder viewHolder, int position) {
            // The mail is always taken from passenger 0, which matches the copying done through
            // updateMailField.
            String passengerName = thePassengers.get(position).getName();
            String mail1 = thePassengers.get(0).getMail();
            if (passengerName == null)
                passengerName = "";
            viewHolder.et2.setText(passengerName);
            viewHolder.mail2.setText(mail1);
        }

        /**
         * Sets up passenger views with correct discount category
         */
        private void setUpViews(RecyclerView.ViewHolder holder, String label, int index) {
            // Row 0 always shows the label it is given. Other rows show the passenger's stored
            // discount label once the ekpt is no longer -1, so a row scrolled back into view keeps
            // its choice.
            if (holder instanceof PassengerOneViewHolder) {
                ((PassengerOneViewHolder) holder).discountCategory1.setText(label);
            } else {
                boolean isGreek = Locale.getDefault().getLanguage().equals("el");
                ThePassengers thePassenger = thePassengers.get(index);
                if (thePassenger.getEkpt() != -1) {
                    label = isGreek ? thePassenger.getDiscount_el() : thePassenger.getDiscount_en();
                }
                ((PassengerNViewHolder) holder).discountCategory2.setText(label);
            }
        }

        private void setPassengerDiscountLabels(ThePassengers passenger) {
            // Linear search over discounts by ekpt; if two discounts share an ekpt the last one
            // wins, and no match leaves the labels unchanged.
            int ekpt = passenger.getEkpt();
            for (int z = 0; z < discounts.size(); z++) {
                TheDiscounts discount = discounts.get(z);
                if (ekpt == discount.getEkpt()) {
                    passenger.setDiscount_el(discount.getLabel_el());
                    passenger.setDiscount_en(discount.getLabel_en());
                }
            }
        }

        private void setPayload(RecyclerView.ViewHolder holder, String discountLabel) {
            // Turns the default label into the hidden member-id state, but only when the first
            // discount has a loyalty member id extra and its localized label equals the label
            // given. An empty discounts list is ignored through the caught exception.
            try {
                TheDiscounts firstDiscount = discounts.get(0);
                TheDiscountExtras memberIdExtra = getMemberIdExtra(firstDiscount);
                if (memberIdExtra != null) {
                    String zeroIndexDiscountLabel = Locale.getDefault().getLanguage().equals("el") ? firstDiscount.getLabel_el() : firstDiscount.getLabel_en();
                    if (zeroIndexDiscountLabel.equals(discountLabel)) {
                        TheDiscountField data = new TheDiscountField(zeroIndexDiscountLabel, true);
                        data.setHideField(true);

                        if (holder instanceof PassengerOneViewHolder)
                            setPayload((PassengerOneViewHolder) holder, Collections.singletonList(data));
                        else
                            setPayload((PassengerNViewHolder) holder, Collections.singletonList(data));
                    }
                }
            } catch (IndexOutOfBoundsException ignored) {

            }
        }

        /**
         * Applies a payload update to a passenger row
         */
        private void setPayload(RecyclerView.ViewHolder holder, List<Object> payloads) {
            // Only the first payload is examined, and payload types a row does not handle are
            // ignored. Setting the discount text also fires the discount-label watcher, which
            // updates the passenger's ekpt.
            if (holder instanceof PassengerOneViewHolder) {
                if (payloads.get(0) instanceof TheDiscountField) {
                    TheDiscountField field = (TheDiscountField) payloads.get(0);
                    PassengerOneViewHolder viewHolder = (PassengerOneViewHolder) holder;
                    viewHolder.setDiscountCategory1(field.getDiscount());

                    if (field.hasExtra()) {
                        // hideField true hides the member-id field and makes the check button
                        // reopen the member-id dialog for the row's stored discount; hideField
                        // false shows the field filled from the payload.
                        if (field.hideField()) {
                            ListManager.getInstance().hideFieldOnPassengerOne(viewHolder);
                            viewHolder.checkMemberId.setOnClickListener(v -> {
                                int index = holder.getBindingAdapterPosition();
                                setDiscountCategoryIndex(index, discountIndices.get(index));
                            });
                        } else {
                            ListManager.getInstance().showFieldOnPassengerOne(viewHolder, field);
                        }
                    } else { //hasExtra == false
                        // When the new discount needs no member id and the field is showing, the
                        // cell is reset, and the id returned by the reset is put back into the
                        // text field.
                        if (viewHolder.memberIdInput.getVisibility() == View.VISIBLE) { // is shown
                            String memberId = ListManager.getInstance().resetPassengerOneCell(viewHolder);
                            viewHolder.memberIdField.setText(memberId);
                        }
                    }
                }
            } else {
                // Later rows also accept a new number label after removals and a copy of the first
                // passenger's mail.
                if (payloads.get(0) instanceof ThePassengerOrderField) {
                    PassengerNViewHolder viewHolder = (PassengerNViewHolder) holder;
                    viewHolder.setPassenger2Label(((ThePassengerOrderField) payloads.get(0)).getPassengerOrder());
                } else if (payloads.get(0) instanceof TheDiscountField) {
                    TheDiscountField field = (TheDiscountField) payloads.get(0);
                    PassengerNViewHolder viewHolder = (PassengerNViewHolder) holder;
                    viewHolder.setDiscountCategory2(field.getDiscount());
                    if (field.hasExtra()) {
                        if (field.hideField()) {
                            ListManager.getInstance().hideFieldOnPassengerN(viewHolder);
                            viewHolder.checkMemberIdPassenger.setOnClickListener(v -> {
                                int index = holder.getBindingAdapterPosition();
                                setDiscountCategoryIndex(index, discountIndices.get(index));
                            });
                        } else {
                            ListManager.getInstance().showFieldOnPassengerN(viewHolder, field);
                        }
                    } else {
                        if (viewHolder.memberIdInputPassenger.getVisibility() == View.VISIBLE) { // is shown
                            String memberId = ListManager.getInstance().resetPassengerNCell(viewHolder);
                            viewHolder.memberIdFieldPassenger.setText(memberId);
                        }
                    }

                } else if (payloads.get(0) instanceof TheMailField) {
                    PassengerNViewHolder viewHolder = (PassengerNViewHolder) holder;
                    viewHolder.setMail2(((TheMailField) payloads.get(0)).getMail());
                }
            }
        }

        /**
         * Copies the given passenger's mail to the rows of passengers 2 to n
         */
        private void updateMailField(ThePassengers passenger) {
            try {
                // Pushes the mail to rows 1 to n-1 only. The IllegalStateException is caught
                // because RecyclerView throws it when notified while computing a layout or
                // scrolling, which can happen when the mail is set during a bind.
                for (int i = 1, numberOfPassengers = getItemCount(); i < numberOfPassengers; i++) {
                    notifyItemChanged(i, new TheMailField(passenger.getMail()));
                }
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Looks up row 0's views once per holder. The TextInputLayout containers use the ids
         * without a trailing underscore, and the EditTexts inside them use the ids with one.
         */
        public class PassengerOneViewHolder extends RecyclerView.ViewHolder {
            public TextView discountCategory1;
            public EditText et1, mail1, mobile1;
            public TextInputLayout nameInput, memberIdInput, mailInput;
            public CardView cv1;
            public EditText memberIdField;
            public View dividerMemberIdEmail;
            public View divider1c;
            public ImageView clearName, clearMail, clearMobile, checkMemberId;

            PassengerOneViewHolder(View itemView) {
                super(itemView);

                discountCategory1 = itemView.findViewById(R.id.discount_category_1);
                nameInput = itemView.findViewById(R.id.et1);
                memberIdInput = itemView.findViewById(R.id.memberIdInput);
                mailInput = itemView.findViewById(R.id.mail1);
                et1 = itemView.findViewById(R.id.et1_);
                memberIdField = itemView.findViewById(R.id.memberIdField);
                mail1 = itemView.findViewById(R.id.mail1_);
                mobile1 = itemView.findViewById(R.id.mobile1_);
                cv1 = itemView.findViewById(R.id.cv_passenger1);
                divider1c = itemView.findViewById(R.id.divider1c);
                dividerMemberIdEmail = itemView.findViewById(R.id.dividerMemberIdEmail);
                clearName = itemView.findViewById(R.id.clear_name);
                clearMail = itemView.findViewById(R.id.clear_mail);
                clearMobile = itemView.findViewById(R.id.clear_mobile);
                checkMemberId = itemView.findViewById(R.id.checkMemberId);
            }

            /**
             * Changing this text fires the discount-label TextWatcher added during the full bind.
             */
            void setDiscountCategory1(String discountCategory1) {
                this.discountCategory1.setText(discountCategory1);
            }

        }

        /**
         * Holds the views of a row for passenger 2 onwards; unlike row 0 it has a number label and
         * no mobile or clear-mobile views.
         */
        public class PassengerNViewHolder extends RecyclerView.ViewHolder {
            public TextView passenger2Label;
            public TextView discountCategory2;
            public EditText et2;
            public EditText memberIdFieldPassenger;
            public EditText mail2;
            public CardView cv2;
            public View divider2c, dividerMemberIdEmailPassenger;
            public TextInputLayout nameInput2, memberIdInputPassenger, mailInput2;
            public ImageView clearName2, clearMail2, checkMemberIdPassenger;

            PassengerNViewHolder(View itemView) {
                super(itemView);
                passenger2Label = itemView.findViewById(R.id.passenger2_label);
                discountCategory2 = itemView.findViewById(R.id.discount_category_2);
                nameInput2 = itemView.findViewById(R.id.et2);
                memberIdInputPassenger = itemView.findViewById(R.id.memberIdInputPassenger);
                mailInput2 = itemView.findViewById(R.id.mail2);
                et2 = itemView.findViewById(R.id.et2_);
                memberIdFieldPassenger = itemView.findViewById(R.id.memberIdFieldPassenger);
                mail2 = itemView.findViewById(R.id.mail2_);
                cv2 = itemView.findViewById(R.id.cv_passenger2);
                divider2c = itemView.findViewById(R.id.divider2c);
                dividerMemberIdEmailPassenger = itemView.findViewById(R.id.dividerMemberIdEmailPassenger);
                clearName2 = itemView.findViewById(R.id.clear_name2);
                clearMail2 = itemView.findViewById(R.id.clear_mail2);
                checkMemberIdPassenger = itemView.findViewById(R.id.checkMemberIdPassenger);
            }

            public CardView getCv2() {
                return cv2;
            }

            void setPassenger2Label(String passenger2Label) {
                this.passenger2Label.setText(passenger2Label);
            }

            /**
             * Changing this text fires the watcher that sets the passenger's ekpt and discount
             * labels.
             */
            void setDiscountCategory2(String discountCategory2) {
                this.discountCategory2.setText(discountCategory2);
            }

            void setMail2(String mail2Label) {
                mail2.setText(mail2Label);
            }
        }
    }

    /**
     * Filling the remaining attributes of tickets
     * Also adjusting the correct discount label for the tickets
     */
    private void setUpNames() {
        // Each ticket takes its data from passengers.get(order - 1), so order 3 reads passenger
        // index 2; only orders 1 to 5 are handled. Only the first passenger's mobile is trimmed
        // and copied, and the trimmed names are stored back on the passengers as well as on the
        // tickets.
        for (int i = 0; i < tickets.size(); i++) {
            if (tickets.get(i).getPassengerOrder() == 1) {
                passengers.get(0).setName(passengers.get(0).getName().trim());
                passengers.get(0).setMobileNumber(passengers.get(0).getMobileNumber().trim());
                tickets.get(i).setName(passengers.get(0).getName());
                tickets.get(i).setEkpt(passengers.get(0).getEkpt());
                tickets.get(i).setMail(passengers.get(0).getMail());
                tickets.get(i).setMobile(passengers.get(0).getMobileNumber());
            }
            if (tickets.get(i).getPassengerOrder() == 2) {
                passengers.get(1).setName(passengers.get(1).getName().trim());
                tickets.get(i).setName(passengers.get(1).getName());
                tickets.get(i).setEkpt(passengers.get(1).getEkpt());
                tickets.get(i).setMail(passengers.get(1).getMail());
            }
            if (tickets.get(i).getPassengerOrder() == 3) {
                passengers.get(2).setName(passengers.get(2).getName().trim());
                tickets.get(i).setName(passengers.get(2).getName());
                tickets.get(i).setEkpt(passengers.get(2).getEkpt());
                tickets.get(i).setMail(passengers.get(2).getMail());
            }
            if (tickets.get(i).getPassengerOrder() == 4) {
                passengers.get(3).setName(passengers.get(3).getName().trim());
                tickets.get(i).setName(passengers.get(3).getName());
                tickets.get(i).setEkpt(passengers.get(3).getEkpt());
                tickets.get(i).setMail(passengers.get(3).getMail());
            }
            if (tickets.get(i).getPassengerOrder() == 5) {
                passengers.get(4).setName(passengers.get(4).getName().trim());
                tickets.get(i).setName(passengers.get(4).getName().trim());
                tickets.get(i).setEkpt(passengers.get(4).getEkpt());
                tickets.get(i).setMail(passengers.get(4).getMail());
            }
        }

        // After ekpts are copied, each ticket gets the Greek and English labels of the discount
        // whose ekpt matches; tickets with no matching discount keep their previous labels.
        for (TheTickets ticket : tickets) {
            int ekpt = ticket.getEkpt();
            for (int z = 0; z < discounts.size(); z++) {
                if (ekpt == discounts.get(z).getEkpt()) {
                    ticket.setEkpt_label_el(discounts.get(z).getLabel_el());
                    ticket.setEkpt_label_en(discounts.get(z).getLabel_en());
                }
            }
        }
    }

    private boolean allTicketsHaveDiscounts() {
        // Returns false as soon as one ticket's ekpt is 0, and true for an empty list.
        for (TheTickets ticket : tickets) {
            if (ticket.getEkpt() == 0)
                return false;
        }
        return true;
    }

    private boolean checkDuplicateNames() {
        // Compares exact strings after setUpNames trimmed them, so the check is case sensitive: "A
        // B" and "a b" are not duplicates.
        Set<String> names = new HashSet<>();
        for (ThePassengers passenger : passengers) {
            if (names.contains(passenger.getName()))
                return true;
            names.add(passenger.getName());
        }

        return false;
    }

    private boolean checkDuplicateMemberIDs() {
        // Empty member ids are never added to the set, so any number of passengers may leave the
        // id empty; two equal non-empty ids return true.
        Set<String> ids = new HashSet<>();
        for (ThePassengers passenger : passengers) {
            if (ids.contains(passenger.getMemberId()))
                return true;
            if (!passenger.getMemberId().isEmpty())
                ids.add(passenger.getMemberId());
        }

        return false;
    }

    private boolean hasMemberIdBeenUsed(String memberId) {
        // Checks every passenger, including the one whose row opened the dialog, against the
        // entered id.
        for (ThePassengers passenger : passengers) {
            if (memberId.equals(passenger.getMemberId()))
                return true;
        }
        return false;
    }

    private String getSelectedClass(ArrayList<TheTickets> tickets) {
        // Scans only the leading run of tickets with passenger order 1 and stops at the first
        // ticket of another order. It skips "-" seats and returns the first seat without "/", so
        // for seats "-", "S1/S2", "S3" it returns "S3".
        for (TheTickets ticket : tickets) {
            if (ticket.getPassengerOrder() != 1)
                break;

            String seat = ticket.getSeat();
            if (seat.equals("-"))
                continue;

            if (!seat.contains("/")) {
                return seat;
            }
        }

        return "";
    }

    private String buildUrlData(ArrayList<TheTickets> tickets, int numberOfPassengers) {
        StringBuilder builder = new StringBuilder();
        // Adds one "&trena[]=train/ddro/departure/arrival" entry for each plain-seat leg of
        // passenger 1, using the same skipping rules as getSelectedClass. seatClass ends as the
        // seat of the last leg added.
        builder.append("&c=seat.selector").append("&op=recommend");
        String seatClass = "";
        for (TheTickets ticket : tickets) {
            if (ticket.getPassengerOrder() != 1) {
                break;
            } else {
                String seat = ticket.getSeat();
                if (seat.equals("-"))
                    continue;

                //Skip splited tickets
                if (seat.contains("/")) {
                    continue;
                }

                String train = ticket.getTrain();
                String ddro = ticket.getDdro();
                String des = ticket.getDepStation();
                String aes = ticket.getArrStation();
                seatClass = seat;

                builder.append("&trena[]=").append(train).append("/").append(ddro).append("/").append(des).append("/").append(aes);
            }
        }

        String numberOfSeats = String.valueOf(numberOfPassengers);
        builder.append("&grouping=").append("2")
                .append("&seats_a=").append(seatClass.equals("\u0392") ? "0" : numberOfSeats)
                .append("&seats_b=").append(seatClass.equals("\u0392") ? numberOfSeats : "0");
        return builder.toString();
    }

    private void storeSeats() {
        // Copies every current seat into the store slot of passengers and tickets, and raises
        // seatsStored so onResume restores them once.
        for (ThePassengers passenger : passengers) {
            passenger.setStoreSeat(passenger.getSeat());
        }

        for (TheTickets ticket : tickets) {
            ticket.setStoreSeat(ticket.getSeat());
        }
        seatsStored = true;
    }

    private void resetSeats() {
        // Reverse of storeSeats; it is only called from onResume while seatsStored is true.
        for (ThePassengers passenger : passengers) {
            passenger.setSeat(passenger.getStoreSeat());
        }

        for (TheTickets ticket : tickets) {
            ticket.setSeat(ticket.getStoreSeat());
        }
    }

    private TheDiscountExtras getMemberIdExtra(TheDiscounts discount) {
        // Returns the first extra whose type is "text" and whose info is "loyalty_member_id", or
        // null when there is none.
        List<TheDiscountExtras> extras = discount.getExtras();
        if (extras.size() > 0) {
            for (TheDiscountExtras extra : extras) {
                if (extra.getTypos().equals("text") && extra.getInfo().equals("loyalty_member_id")) {
                    return extra;
                }
            }
        }
        return null;
    }

    private boolean hasExtras(int ekpt) {
        // True when any discount with this ekpt carries a loyalty member id extra; an ekpt of -1
        // or one that matches nothing returns false.
        for (TheDiscounts discount : discounts) {
            if (discount.getEkpt() == ekpt) {
                if (getMemberIdExtra(discount) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks for the loyalty member id of row index. It is pre-filled with the passenger's stored
     * id, or else the logged-in user's. Only a server-confirmed id closes the dialog with the row
     * showing the member. Cancel clears memberId and closes, leaving the row in its hidden-field
     * state.
     */
    private void showHtCardDialog(TheDiscountExtras extras, TheDiscountField data, String label, int index, boolean isGr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_member_id_info, null);
        TextView title = v.findViewById(R.id.memberIdDialogTitle);
        ImageView cancel = v.findViewById(R.id.memberIdDialogCancel);
        TextInputLayout field = v.findViewById(R.id.memberIdInputDialog);
        EditText et = v.findViewById(R.id.memberIdDialogField);
        Button proceed = v.findViewById(R.id.memberIdDialogProceed);
        ImageView clear = v.findViewById(R.id.memberIdDialogClear);

        title.setText(label);
        field.setHint(isGr ? extras.getLabelEl() : extras.getLabelEn());

        String currentMemberId = passengers.get(index).getMemberId();
        if (!currentMemberId.isEmpty())
            et.setText(currentMemberId);
        else {
            if (MainActivity.user != null)
                et.setText(MainActivity.user.getMemberId());
        }

        dialog.setCancelable(false);
        dialog.setView(v);
        dialog.show();
        // AlertDialog windows block the soft keyboard unless these flags are cleared, so the
        // member-id field could not receive typed input without this step.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.getWindow().setWindowAnimations(R.style.zoom);

        hideKeyboard(et, false);

        // Puts the row into the hidden member-id state while the dialog is open.
        namesAdapter.notifyItemChanged(index, data);

        cancel.setOnClickListener(view -> {
            et.setText("");
            memberId = et.getText().toString().trim();

            hideKeyboard(et, true);
            hideDialogWithAnimation(dialog, cancel);
        });

        proceed.setOnClickListener(view -> {
            hideKeyboard(et, true);
            boolean isMemberIdValid = true;
            // An empty field is marked invalid here even if the validator regex would accept an
            // empty string.
            if (et.getText().toString().isEmpty()) {
                memberId = "";
                isMemberIdValid = false;
            } else {
                memberId = et.getText().toString().trim();
            }

            boolean hasMemberIdBeenUsed = false;
            if (!memberId.isEmpty()) {
                hasMemberIdBeenUsed = hasMemberIdBeenUsed(memberId);
            }

            String validator = extras.getValidator();
            isMemberIdValid = isValidMemberId(validator, memberId) && isMemberIdValid;

            // A reused id is reported before validity is checked, so a used id that is also
            // malformed shows only the "already used" message.
            if (!hasMemberIdBeenUsed) {
                if (isMemberIdValid) {
                    String customerInfoQuery = "&c=b.customers.new&op=get_customer_info&ht_card_id=" + memberId;
                    ATPost atPost = new ATPost(this, 0, R.style.spots_dialog, getString(R.string.spots_wait), true, true);
                    // A null result does nothing and leaves the dialog open. Status 1 fills the
                    // payload with the returned full name and card id, flips hideField to false so
                    // the row shows them, and closes the dialog. Any other status, or an
                    // unparsable body, clears the field and shows a toast.
                    atPost.iPostTicket = (code, result) -> {
                        if (result != null) {
                            try {
                                JSONObject object = new JSONObject(result);
                                if (object.getInt("status") == 1) {
                                    JSONObject dataObj = object.getJSONObject("data");

                                    String name = dataObj.getString("ONOMA");
                                    String lastName = dataObj.getString("EPWNYMO");
                                    String fullName = name + " " + lastName;
                                    // memberId takes the card id returned by the server, so later
                                    // duplicate checks see the server's value rather than the
                                    // typed one.
                                    memberId = dataObj.getString("HT_CARD_ID");

                                    data.setHideField(false);
                                    data.setName(fullName);
                                    data.setMemberId(memberId);
                                    namesAdapter.notifyItemChanged(index, data);
                                    hideDialogWithAnimation(dialog, cancel);
                                } else {
                                    et.setText("");
                                    memberId = et.getText().toString().trim();
                                    Toast.makeText(this, getString(R.string.member_id_not_valid_value), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                et.setText("");
                                memberId = et.getText().toString().trim();
                                Toast.makeText(this, getString(R.string.member_id_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    atPost.execute(customerInfoQuery);
                } else {
                    Utils.showToast(this, getString(R.string.member_id_invalid_value));
                }
            } else {
                Utils.showToast(this, getString(R.string.already_used_member_id));
            }
        });

        clear.setOnClickListener(view -> {
            et.setText("");
            memberId = et.getText().toString().trim();
        });
    }

    private void hideKeyboard(EditText editText, boolean clearFocus) {
        // Optionally drops focus first, so the field does not bring the keyboard straight back,
        // then hides the keyboard for the field's window.
        if (clearFocus)
            editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void hideDialogWithAnimation(AlertDialog dialog, ImageView cancel) {
        // Shrinks the cancel icon to zero scale, then dismisses 200 ms later, on the thread that
        // called this, which is the UI thread for these click handlers.
        cancel.animate().scaleX(0);
        cancel.animate().scaleY(0);
        new Handler().postDelayed(dialog::dismiss, 200);
    }
}
