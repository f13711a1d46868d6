/*
 * Shows a checkout screen for the tickets passed in the launching intent. The user picks one
 * payment option or pays with coupons, and the class drives the server calls that price, prepare
 * and finalize the booking. onCreate tags the tickets with GUIDs, builds the header and posts a
 * cost calculation. Next goes through sendGUID, either to a billing form or to a direct prepare
 * post. Every reply reaches getListener, which branches on its request code (0 costs, 1 card
 * prepare, 2 paypal prepare, 3 coupons). Tickets are saved to DatabaseNew under the server batch
 * id before a payment step continues, and a finalize reply marks them finalized.
 */
package gr.peldero.passenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import gr.peldero.passenger.Account.CouponsParser;
import gr.peldero.passenger.Account.LoginDialog;
import gr.peldero.passenger.Account.Promos;
import gr.peldero.passenger.Adapters.PaymentAdapter;
import gr.peldero.passenger.Adapters.WebPaymentAdapter;
import gr.peldero.passenger.Asyncs.ATFinalize;
import gr.peldero.passenger.Asyncs.ATPost;
import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.Fragments.PaypalFragment;
import gr.peldero.passenger.POJOS.BillingInfo;
import gr.peldero.passenger.POJOS.PaymentDetails;
import gr.peldero.passenger.POJOS.TheCalendarEvent;
import gr.peldero.passenger.POJOS.TheCoupons;
import gr.peldero.passenger.POJOS.ThePassengers;
import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.POJOS.TheTrainAndSeat;
import gr.peldero.passenger.POJOS.TheTripLegs;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPayment extends AppCompatActivity implements GET.GETListener, ATPost.IPostTicket {

    /**
     * Built in onCreate together with typeToken, which describes an ArrayList<TheTrainAndSeat> for
     * Gson.
     */
    Gson gson;
    RecyclerView rv;
    Type typeToken;
    DatabaseNew db_new;

    TextView go_from_time, go_to_time, rtn_from_time, rtn_to_time, from_ddro, return_ddro;
    /**
     * dtf1 reads the compact eight-digit departure dates on tickets, and dtf2 prints them as
     * weekday, day and short month for the header; setupViews chains the two.
     */
    DateTimeFormatter dtf1 = DateTimeFormat.forPattern("yyyyMMdd");
    DateTimeFormatter dtf2 = DateTimeFormat.forPattern("EEE dd MMM");
    TextView totalCostTV, goFromTV, goToTV, returnFromTV, returnToTV;
    RelativeLayout next;
    CheckBox alpha_check, masterpass_check, paypal_check, coupons_check;
    ImageView alpha_logo, masterpass_logo, paypal_logo;
    LinearLayout couponsLayout;
    ImageView couponsIcon;
    private ImageView add_coupons;
    /**
     * Static because the static updateCouponsET writes to it; it holds the field of the most
     * recently created instance.
     */
    private static EditText couponsET;
    ArrayList<ThePassengers> passengers;
    /**
     * account_coupons holds coupons picked from the user's account list and is replaced on each
     * pick, while manual_coupons holds coupons typed in by hand and is appended to. Both are reset
     * in onCreate and when the coupons box is unchecked, and sendGUID merges them into one list.
     */
    public static ArrayList<TheCoupons> account_coupons, manual_coupons;

    Toolbar toolbar;
    ImageView headerDivider;
    ArrayList<TheTripLegs> goLegs, returnLegs;
    String goFrom, goTo, returnFrom, returnTo;
    double total_cost;
    /**
     * Static so the fetchCoupons callback can show it again through the class after a session
     * expires; it is visible only while MainActivity.user is null.
     */
    public static ImageView loginIcon;

    ArrayList<TheTickets> tickets_new;
    /**
     * Set to true by sendGUID as soon as a payment attempt starts; it is not reset anywhere in
     * this class.
     */
    public static boolean shouldReloadSeats;

    private ScrollView form_view;
    private NestedScrollView payment_view;
    private PaymentUtils pUtils;
    String signature = "LOCAL_TESTING";
    private Button main_screen;
    private PaymentDetails paymentDetails;
    private BillingInfo billingInfo;
    /**
     * Set from the request-code 2 reply and read by sendNonceToPeldero, so it is null until a
     * paypal prepare has succeeded.
     */
    private String paypal_batch_id;
    RecyclerView show_form_rv;
    /**
     * Set by the offer dialog's buttons just before the costs are recalculated.
     */
    public static boolean use_promo;
    CardView totalCostCV;

    /**
     * Adds the fragment on top of whatever is already in fragment_container_view rather than
     * replacing it. Failures, such as committing after the state is saved, are printed and
     * swallowed.
     */
    private void loadFragment(Fragment fragment) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container_view, fragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_payment);
        payment_view = findViewById(R.id.show_payment_form);
        form_view = findViewById(R.id.show_ticket_form);

        main_screen = findViewById(R.id.main_screen);
        show_form_rv = findViewById(R.id.show_form_rv);
        couponsET = findViewById(R.id.enter_coupons_et);
        manual_coupons = new ArrayList<>();
        account_coupons = new ArrayList<>();
        // The clear-task flags start a fresh MainActivity with nothing behind it, so Back cannot
        // return to this finished checkout.
        main_screen.setOnClickListener(v -> {
            Intent intent = new Intent(WebPayment.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        add_coupons = findViewById(R.id.add_coupons);
        add_coupons.setOnClickListener(v -> {
            // The callback is assigned before the dialog is shown so the dialog's result arrives
            // here. Only usable coupons that have a serial are appended to what is already in
            // manual_coupons, and then the sum field is refreshed.
            pUtils.couponsCallback = usableCoupons -> {
                for (TheCoupons coupon : usableCoupons) {
                    if (coupon.getIs_usable() == 1 && coupon.getSerial() != null) {
                        manual_coupons.add(coupon);
                    }
                }
                updateCouponsET(WebPayment.this);
            };
            pUtils.showAddCoupons();
        });

        loginIcon = findViewById(R.id.login_icon);
        // The login icon is offered only when no user is signed in; LoginDialog opens from it
        // further down.
        if (MainActivity.user == null) {
            loginIcon.setVisibility(View.VISIBLE);
        } else {
            loginIcon.setVisibility(View.GONE);
        }
        db_new = new DatabaseNew(getApplicationContext());
        gson = new Gson();
        typeToken = new TypeToken<ArrayList<TheTrainAndSeat>>() {
        }.getType();
        rv = findViewById(R.id.rv_passengers);

        couponsLayout = findViewById(R.id.coupons_layout);
        couponsLayout.setVisibility(View.GONE);
        couponsIcon = findViewById(R.id.view_coupons);
        alpha_logo = findViewById(R.id.alpha_banner);
        alpha_logo.setVisibility(View.GONE);
        alpha_check = findViewById(R.id.alpha_checkbox);
        // The three payment boxes act as a radio group: checking one unchecks the other two, and
        // each of those unchecks fires its own listener, which hides its logo and calls
        // updateNextButton again. The coupons box stays independent of them.
        alpha_check.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            updateNextButton();
            if (isChecked) {
                masterpass_check.setChecked(false);
                paypal_check.setChecked(false);
                alpha_logo.setVisibility(View.VISIBLE);
            } else {
                alpha_logo.setVisibility(View.GONE);
            }
        });


        masterpass_logo = findViewById(R.id.masterpass_logo);
        masterpass_logo.setVisibility(View.GONE);
        masterpass_check = findViewById(R.id.masterpass_checkbox);
        masterpass_check.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            updateNextButton();
            if (isChecked) {
                alpha_check.setChecked(false);
                paypal_check.setChecked(false);
                masterpass_logo.setVisibility(View.VISIBLE);
            } else {
                masterpass_logo.setVisibility(View.GONE);
            }
        });

        coupons_check = findViewById(R.id.use_coupons);
        // The account coupon picker is offered only to a signed-in user, while manual entry stays
        // available to everyone. Unchecking the box throws away both coupon lists and clears the
        // sum shown.
        coupons_check.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            updateNextButton();
            if (isChecked) {
                if (MainActivity.user != null) {
                    couponsIcon.setVisibility(View.VISIBLE);
                    couponsIcon.setOnClickListener(v ->
                            fetchCoupons());
                } else {
                    couponsIcon.setVisibility(View.GONE);
                }
                couponsLayout.setVisibility(View.VISIBLE);
            } else {
                account_coupons = new ArrayList<>();
                manual_coupons = new ArrayList<>();
                couponsET.getText().clear();
                couponsLayout.setVisibility(View.GONE);
            }
        });

        paypal_logo = findViewById(R.id.paypal_logo);
        paypal_logo.setVisibility(View.GONE);
        paypal_check = findViewById(R.id.paypal_checkbox);
        paypal_check.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            updateNextButton();
            if (isChecked) {
                alpha_check.setChecked(false);
                masterpass_check.setChecked(false);
                paypal_logo.setVisibility(View.VISIBLE);
            } else {
                paypal_logo.setVisibility(View.GONE);
            }
        });

        // PaymentUtils renders its forms into show_form_rv. Its iBillingInfo callback passes the
        // finished billing form to setBillingInfo with the arguments in the same order.
        pUtils = new PaymentUtils(this,show_form_rv);
        pUtils.iBillingInfo = ( acquirer,method, name, mobile, mail, countryCode, address,city,zip,state, op, coupons,request_code)
                -> setBillingInfo( acquirer,method,  name, mobile, mail, countryCode, address,city,zip,state, op, coupons,request_code);
        loginIcon.setOnClickListener(view -> LoginDialog.show(WebPayment.this));
        go_from_time = findViewById(R.id.from_time_go);
        go_to_time = findViewById(R.id.to_time_go);
        rtn_from_time = findViewById(R.id.from_time_rtn);
        rtn_to_time = findViewById(R.id.to_time_rtn);
        from_ddro = findViewById(R.id.go_ddro);
        return_ddro = findViewById(R.id.return_ddro);
        toolbar = findViewById(R.id.toolbar);
        goFromTV = findViewById(R.id.from);
        goToTV = findViewById(R.id.to);
        returnFromTV = findViewById(R.id.retur);
        returnToTV = findViewById(R.id.to_rtn);
        headerDivider = findViewById(R.id.divider1);
        totalCostTV = findViewById(R.id.total_cost);
        totalCostCV = findViewById(R.id.total_cost_cv);
        next = findViewById(R.id.next);
        // The checked box maps to a paymentType: 1 alpha, 2 masterpass, 3 paypal. Type 4 covers
        // the case where only the coupons box is checked, because Next is visible only while some
        // box is checked.
        next.setOnClickListener(v -> {
            if (alpha_check.isChecked()) {
                sendGUID(1);
            } else if (masterpass_check.isChecked()) {
                sendGUID(2);
            } else if (paypal_check.isChecked()) {
                sendGUID(3);
            } else sendGUID(4);
        });
        //toolbar
        toolbar.setTitle(getString(R.string.ticket_details));
        // The title goes into the custom toolbar_title view, and the toolbar's own title is then
        // blanked so only the custom one shows.
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.ticket_details);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Order matters here. setUpGUIDS must run before setupViews, which filters on the first
        // ticket's bundle GUID. setDiscount labels passengers and copies loyalty ids before
        // runCalcCosts posts them. Both setupViews and runCalcCosts need tickets_new and
        // passengers to be non-empty.
        goLegs = getIntent().getParcelableArrayListExtra("go");
        returnLegs = getIntent().getParcelableArrayListExtra("return");
        passengers = getIntent().getParcelableArrayListExtra("ticket");
        tickets_new = getIntent().getParcelableArrayListExtra("tickets_new");
        setUpGUIDS();
        setupViews();
        setDiscount();
        runCalcCosts();
    }

    /**
     * All tickets share one bundle GUID, and each distinct passenger name gets its own reservation
     * GUID, shared by that name's tickets. For example, two passengers on an outward and a return
     * leg give four tickets, one bundle GUID and two reservation GUIDs. Removing the dashes leaves
     * 32 hex characters, and passengers with identical names end up sharing a reservation GUID.
     */
    private void setUpGUIDS() {
        UUID uuid = UUID.randomUUID();
        String bundleGUID = uuid.toString().replace("-", "");
        Set<String> names = new HashSet<>();
        for (TheTickets ticket : tickets_new) {
            ticket.setBundleGUID(bundleGUID);
            names.add(ticket.getName());
        }
        for (String name : names) {
            uuid = UUID.randomUUID();
            String res_guid = uuid.toString().replace("-", "");
            for (TheTickets ticket : tickets_new) {
                if (name.equals(ticket.getName())) {
                    ticket.setReservationGUID(res_guid);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as Back; the event is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        }
        return super.onOptionsItemSelected(item);
    }

    //PAYMENT AND TICKET METHODS
    private void sendGUID(int paymentType) {
        // Contact data comes from the first passenger only. Spaces in the name become '+' so the
        // value can be placed directly into the form-encoded post body.
        shouldReloadSeats = true;
        String mail = passengers.get(0).getMail();
        String mobile = passengers.get(0).getMobileNumber();
        String name = passengers.get(0).getName().replaceAll(" ", "+");
        boolean useOnlyCoupons;
        ArrayList<TheCoupons> coupons = new ArrayList<>();
        coupons.addAll(account_coupons);
        coupons.addAll(manual_coupons);
        int request_code;
        String type = "", subtype = "";

        // For types 1 to 3, a checked coupons box whose coupons cover total_cost sends the
        // coupons-only flow (request code 3), whichever method was ticked. type stays empty on
        // that path and for type 4, so those requests go through the direct prepare post below.
        switch (paymentType) {
            case 1:
            case 2:
            case 3:
                if (coupons_check.isChecked() && PaymentUtils.shouldUseOnlyCoupons(total_cost, coupons)) {
                    useOnlyCoupons = false;
                    request_code = 3;
                } else if (paymentType == 1) {
                    type = "alpha";
                    useOnlyCoupons = PaymentUtils.shouldUseOnlyCoupons(total_cost, coupons);
                    request_code = 1;
                    subtype = "auto";
                } else if (paymentType == 2) {
                    type = "alpha";
                    useOnlyCoupons = PaymentUtils.shouldUseOnlyCoupons(total_cost, coupons);
                    request_code = 1;
                    subtype = "masterpass";
                } else { /*paymentType==3*/
                    type = "paypal";
                    useOnlyCoupons = false;
                    request_code = 2;
                }
                break;
            case 4:
                request_code = 3;
                useOnlyCoupons = false;
                break;
            // Only reachable with a paymentType outside 1 to 4, which the Next listener never
            // passes.
            default:
                //this will never be called
                useOnlyCoupons = false;
                request_code = 1;
                break;
        }


        // Card payments (alpha and masterpass) first open the billing form, whose callback reaches
        // setBillingInfo with the same request_code. Paypal and coupons post the prepare right
        // away; their replies come back through postTicket.
        if (type.equals("alpha")) { //alpha or masterpass
            pUtils.enterBillingInfo(type, subtype, name, mobile, mail, "rdr_prepare", coupons, request_code);
        } else {
            String preparePOST =
                    CreatePrepare.createPrepare(this,
                            type, subtype, name, mobile, mail, "rdr_prepare", passengers, goLegs, returnLegs, coupons, useOnlyCoupons, true);
            ATPost post = new ATPost(this, request_code, R.style.spots_dialog,
                    getString(R.string.spots_wait), true, true);
            post.iPostTicket = this;
            // Every prepare body ends with the RDR suffix from TermsHandler.
            post.execute(preparePOST.concat(new TermsHandler(this).getRDR()));

        }

    }

    /**
     * Remembers the payment and billing details so the request-code 1 branch can pass them to
     * AlphaBankCredit. It then posts a prepare built from the billing form fields. The
     * request_code chosen in sendGUID decides which getListener branch handles the reply.
     */
    private void setBillingInfo(
            String acquirer, String method, String name, String mobile, String mail, String countryCode, String address, String city, String zip, String state, String op, ArrayList<TheCoupons> coupons, int request_code) {
        setPostData(acquirer,method, countryCode, address, city, zip, state);
        String preparePOST =
                CreatePrepare.createPrepare(
                        acquirer,method, name, mobile, mail, countryCode, address, city, zip, state, op, passengers, goLegs, returnLegs, coupons);
        ATPost post = new ATPost(this, request_code, R.style.spots_dialog,
                getString(R.string.spots_wait), true, true);
        post.iPostTicket = this;
        post.execute(preparePOST.concat(new TermsHandler(this).getRDR()));
    }

    private void setPostData(String acquirer,String method,String countryCode, String address, String city, String zip, String state) {
        paymentDetails = new PaymentDetails(acquirer,method);
        billingInfo = new BillingInfo(0, countryCode, address, city, zip, state);
    }

    /**
     * Finalizes the batch saved from the request-code 2 reply, sending the given nonce with it, so
     * paypal_batch_id must already be set. Local tickets are marked finalized only when a reply
     * arrives, but the result screen is shown either way.
     */
    public void sendNonceToPeldero(String nonce) {
        String data = "&c=b.wt_issuer&op=rdr_finalize&batch_id=" + paypal_batch_id + "&data[nonce]=" + nonce;
        ATFinalize finalize = new ATFinalize(WebPayment.this, 0, R.style.spots_dialog,
                getString(R.string.spots_wait), true, true);
        finalize.iFinalizeTicket = (requestCode, response) -> {
            try {
                if (response != null) // no reply: the start-up recovery finalizes the batch later
                    db_new.finalizeTickets(tickets_new.get(0).getReservation_server_id());
            } catch (Exception e) {
                e.printStackTrace();
            }
            parseFinalizeFromPaypal(response);
        };
        finalize.execute(data);
    }

    /**
     * Replaces the payment view with the ticket form and hides both login and the up arrow, so the
     * user cannot step back into a paid checkout. It passes null where the coupon path passes
     * main_screen.
     */
    private void parseFinalizeFromPaypal(String response) {
        payment_view.setVisibility(View.GONE);
        loginIcon.setVisibility(View.GONE);
        form_view.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        pUtils.parseFinalizeResponse(response,null);
    }

    /**
     * Splits the tickets of the first ticket's bundle into outward (isReturn 0) and return
     * (isReturn 1); any other value is ignored. Runs from onCreate and again after the cost reply.
     */
    private void setupViews() {
        ArrayList<TheTickets> go_tickets = new ArrayList<>();
        ArrayList<TheTickets> r_tickets = new ArrayList<>();
        String bundleID = tickets_new.get(0).getBundleGUID();
        for (TheTickets ticket : tickets_new) {
            if (ticket.getBundleGUID().equals(bundleID)) {
                if (ticket.getIsReturn() == 0) {
                    go_tickets.add(ticket);
                } else if (ticket.getIsReturn() == 1) {
                    r_tickets.add(ticket);
                }
            }
        }
        // Each header shows the first leg's departure and the last leg's arrival. For example,
        // outward legs A to B, B to C and C to D display A to D, with the first leg's departure
        // time and the third leg's arrival time. Greek locales get full Greek station names and
        // all others get English names.
        if (Locale.getDefault().getLanguage().equals("el")) {
            goFrom = Utils.getFullStationName(this, go_tickets.get(0).getDepStation());
            goTo = Utils.getFullStationName(this, go_tickets.get(go_tickets.size() - 1).getArrStation());
        } else {
            goFrom = Utils.getFullENName(this, go_tickets.get(0).getDepStation());
            goTo = Utils.getFullENName(this, go_tickets.get(go_tickets.size() - 1).getArrStation());
        }
        // The eight-digit date is parsed by dtf1, reduced to a LocalDate and printed by dtf2.
        from_ddro.setText(dtf2.print(new LocalDate(dtf1.parseDateTime(go_tickets.get(0).getDepartDate()))));
        goFromTV.setText(goFrom);
        goToTV.setText(goTo);
        go_from_time.setText(go_tickets.get(0).getDepTime());
        go_to_time.setText(go_tickets.get(go_tickets.size() - 1).getArrTime());
        if (r_tickets.size() > 0) {
            if (Locale.getDefault().getLanguage().equals("el")) {
                returnFrom = Utils.getFullStationName(this, r_tickets.get(0).getDepStation());
                returnTo = Utils.getFullStationName(this, r_tickets.get(r_tickets.size() - 1).getArrStation());
            } else {
                returnFrom = Utils.getFullENName(this, r_tickets.get(0).getDepStation());
                returnTo = Utils.getFullENName(this, r_tickets.get(r_tickets.size() - 1).getArrStation());
            }
            return_ddro.setText(dtf2.print(new LocalDate(dtf1.parseDateTime(r_tickets.get(0).getDepartDate()))));
            returnFromTV.setText(returnFrom);
            returnToTV.setText(returnTo);
            rtn_from_time.setText(r_tickets.get(0).getDepTime());
            rtn_to_time.setText(r_tickets.get(r_tickets.size() - 1).getArrTime());
        } else {
            // one way
            TextView to_label = this.findViewById(R.id.to_label);
            to_label.setVisibility(View.GONE);
            ImageView rtn_im = this.findViewById(R.id.rtn_im);
            rtn_im.setVisibility(View.GONE);
            returnFromTV.setVisibility(View.GONE);
            returnToTV.setVisibility(View.GONE);
            headerDivider.setVisibility(View.GONE);
            RelativeLayout trip_rel_rtn = this.findViewById(R.id.trip_rel_rtn);
            trip_rel_rtn.setVisibility(View.GONE);
            return_ddro.setVisibility(View.GONE);
            View v = this.findViewById(R.id.div2);
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Any total that is not positive shows "-". That includes the default 0 before the cost reply
     * arrives and a failed cost reply.
     */
    private void setUpTotalCost() {
        if (total_cost > 0) {
            totalCostTV.setText(Utils.getFormattedPrice(total_cost, true));
        } else {
            totalCostTV.setText("-");
        }

    }

    /**
     * The trip is added only when both calendar permissions are held. Otherwise they are requested
     * with code 100, and onRequestPermissionsResult adds the trip once they are granted.
     */
    public void onRemindMe(View view) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            addTripToCalendar();
            Utils.showSnackbar(this, getString(R.string.trip_added_calendar));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 100);
        }
    }

    /**
     * Looks up the stored legs for the serials held in pUtils and adds one calendar event per leg.
     */
    private void addTripToCalendar() {
        ArrayList<TheCalendarEvent> legs = db_new.getTicketLegs(pUtils.serials);
        CalendarUtils calendarUtils = new CalendarUtils(this, legs);
        for (TheCalendarEvent leg : legs)
            calendarUtils.addEvent(leg);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // Only grantResults[0] is checked, which is READ_CALENDAR in the order the
                // permissions were requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addTripToCalendar();
                    Utils.showSnackbar(this, getString(R.string.trip_added_calendar));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void postTicket(int requestCode, String result) {
        getListener(requestCode, result);
    }

    @Override
    public void getListener(int requestCode, String server_result) {
        if (requestCode == 0) {
            //calc costs
            try {
                // On status 1 the total is stored, and each by_person entry sets the discounted
                // price of the passenger at the same index. The server must therefore list people
                // in passenger order; an extra entry throws and shows the failure dialog. On
                // status 0, messages arrives as a JSON string that is parsed again, and its first
                // message is shown in a finish dialog.
                JSONObject main = new JSONObject(server_result);
                if (main.getInt("status") == 1) {
                    //set discounts
                    total_cost = main.getJSONObject("data").getDouble("total_cost");
                    JSONArray array = main.getJSONObject("data").getJSONArray("by_person");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject current = array.getJSONObject(i);
                        JSONObject cost = current.getJSONObject("cost");
                        double cost_per_passenger = cost.getDouble("total");
                        this.passengers.get(i).setDiscountedPrice(cost_per_passenger);
                    }
                } else if (main.getInt("status") == 0) {
                    JSONObject messages = new JSONObject(main.getJSONObject("data").getString("messages"));
                    String first_msg = messages.keys().next();
                    String msg = messages.getString(first_msg);
                    Utils.showFinishDialog(WebPayment.this, getString(R.string.app_name_cap), msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showFinishDialog(WebPayment.this, getString(R.string.failed_connect), getString(R.string.server_failed));
            }
            // The list and header are rebuilt even after a failure; in that case the passengers
            // appear without discounted prices and the total shows "-".
            WebPaymentAdapter adapter = new WebPaymentAdapter(WebPayment.this, passengers);
            LinearLayoutManager llm = new LinearLayoutManager(WebPayment.this);
            rv.setHasFixedSize(true);
            rv.setLayoutManager(llm);
            rv.setNestedScrollingEnabled(false);
            rv.setAdapter(adapter);
            setupViews();
            setUpTotalCost();
        } else if (requestCode == 1) {
            // prepare for reserve
            try {
                // Anything before the first '{' is cut off. Without a brace, substring(-1) throws,
                // and the error ends in the server-failure dialog.
                String json = server_result.substring(server_result.indexOf('{'));
                JSONObject main = new JSONObject(json);
                // On success every ticket gets the same total and redirect URL and is saved under
                // the batch id. AlphaBankCredit then starts with the tickets and the details
                // recorded by setPostData.
                if (main.getInt("status") == 1) {
                    double cost = main.getJSONObject("data").getDouble("total_cost");
                    for (TheTickets ticket : tickets_new) {
                        ticket.setTotalAmount(cost);
                        ticket.setRedirectURL(main.getJSONObject("data").getString("redirect_to"));
                        storeTicket(main, ticket);
                    }
                    Intent intent = new Intent(WebPayment.this, AlphaBankCredit.class);
                    intent.putParcelableArrayListExtra("tickets_new", tickets_new);
                    intent.putExtra("billingInfo", billingInfo);
                    intent.putExtra("paymentDetails", paymentDetails);
                    startActivity(intent);
                } else {
                    // When options_sufficient is 0, the insufficient-options dialog is shown. When
                    // the key is missing, the resulting JSONException is caught and the first
                    // server message is shown instead. Any other value shows nothing.
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject data = jsonObject.getJSONObject("data");
                    try {
                        int optionsOK = data.getInt("options_sufficient");
                        if (optionsOK == 0) {
                            Utils.showDismissDialog(WebPayment.this, getString(R.string.app_name_cap), getString(R.string.options_insufficient));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        JSONObject messages = data.getJSONObject("messages");
                        String key = messages.keys().next();
                        String send_msg = messages.get(key).toString();
                        Utils.showDismissDialog(WebPayment.this, getString(R.string.app_name_cap), getString(R.string.payment_failed) + "\n" + send_msg);
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                Utils.showDismissDialog(WebPayment.this, getString(R.string.failed_connect), getString(R.string.server_failed));
            }


        } else if (requestCode == 2) {
            //prepare_for_reserve->paypal
            try {
                // The batch id is kept for sendNonceToPeldero, and the tickets are saved before
                // the fragment receives the clientToken, so the saved rows already exist while the
                // user pays.
                String json = server_result.substring(server_result.indexOf('{'));
                JSONObject main = new JSONObject(json);
                if (main.getInt("status") == 1) {
                    String clientToken = main.getJSONObject("data").getJSONObject("paypal_data").getString("clientToken");
                    paypal_batch_id = main.getJSONObject("data").getString("batch_id");
                    storeTickets(json);
                    loadFragment(PaypalFragment.newInstance(clientToken));

                } else {
                    // Only a messages.seats text is shown; a failure reply with any other shape is
                    // only logged.
                    try {
                        JSONObject data = main.getJSONObject("data");
                        JSONObject messages = data.getJSONObject("messages");
                        String send_msg = messages.getString("seats");
                        Utils.showDismissDialog(WebPayment.this, getString(R.string.payment_failed), send_msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == 3) {
            // coupons
            if (server_result != null) {
                // A null reply means the server did not answer, and the message shown below
                // depends on whether a user is signed in. Otherwise, if the options suffice, the
                // tickets are saved and the coupon batch is finalized directly, with no nonce.
                String json = server_result.substring(server_result.indexOf('{'));
                if (pUtils.areOptionsSufficient(json)) {
                    storeTickets(json);
                    String batch_id = pUtils.getCouponBatch(json);
                    String data = "&c=b.wt_issuer&op=rdr_finalize&batch_id=" + batch_id;
                    ATFinalize finalize = new ATFinalize(WebPayment.this, 0, R.style.spots_dialog,
                            getString(R.string.spots_wait), true, true);
                    // Switches to the ticket form and locks navigation the same way
                    // parseFinalizeFromPaypal does, but hands main_screen to
                    // parseFinalizeResponse.
                    finalize.iFinalizeTicket = (requestCode1, response) -> {
                        payment_view.setVisibility(View.GONE);
                        loginIcon.setVisibility(View.GONE);
                        form_view.setVisibility(View.VISIBLE);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        try {
                            if (response != null) // no reply: the start-up recovery finalizes the batch later
                                db_new.finalizeTickets(tickets_new.get(0).getReservation_server_id());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        pUtils.parseFinalizeResponse(response,main_screen);
                    };
                    finalize.execute(data);

                } else {
                    try {
                        // Shows the server's seats message when there is one; otherwise it falls
                        // back to the generic insufficient-coupons text.
                        JSONObject main = new JSONObject(json);
                        String send_msg = main.getJSONObject("data").getJSONObject("messages").getString("seats");
                        Utils.showDismissDialog(WebPayment.this, getString(R.string.coupons_pay), send_msg);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Utils.showDismissDialog(WebPayment.this, getString(R.string.coupons_pay), getString(R.string.coupons_no_sufficient));
                    }

                }
            } else {
                // The signed-in and signed-out cases get different texts for the same missing
                // reply.
                if (MainActivity.user != null) {
                    Utils.showInformativeMessage(WebPayment.this, R.string.coupons_pay, R.string.coupons_error_logged_in);
                } else {
                    Utils.showInformativeMessage(WebPayment.this, R.string.coupons_pay, R.string.coupons_error_logged_out);
                }
            }

        }
    }

    /**
     * Saves each ticket in turn. A parse or database error stops the loop and is swallowed, so
     * tickets after the failing one are not saved.
     */
    private void storeTickets(String json) {
        try {
            JSONObject main = new JSONObject(json);
            for (TheTickets ticket : tickets_new) {
                storeTicket(main, ticket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a ticket without a server id is inserted. A ticket that already has one keeps its rows,
     * and then every row of the bundle is moved to the reply's batch_id. The update repeats once
     * per ticket with the same values. A reply without batch_id throws after the insert has
     * already run.
     */
    private void storeTicket(JSONObject main, TheTickets ticket) throws JSONException {
        // a retry of the same booking moves its stored rows to the new batch
        if (ticket.getReservation_server_id() == null)
            db_new.addTicket(ticket);
        String batchId = main.getJSONObject("data").getString("batch_id");
        ticket.setReservation_server_id(batchId);
        db_new.updateReservationServerID(ticket.getBundleGUID(), batchId);
    }

    /**
     * Copies the Greek and English labels of the Names.discounts entry whose ekpt matches the
     * passenger's; if several match, the last one wins. A non-empty member id is copied onto that
     * passenger's tickets. Any exception ends the loop, and the remaining passengers are skipped.
     */
    private void setDiscount() {
        try {
            for (int i = 0; i < passengers.size(); i++) {
                ThePassengers passenger = passengers.get(i);
                int ekpt = passenger.getEkpt();
                for (int j = 0; j < Names.discounts.size(); j++) {
                    if (ekpt == Names.discounts.get(j).getEkpt()) {
                        passenger.setDiscount_el(Names.discounts.get(j).getLabel_el());
                        passenger.setDiscount_en(Names.discounts.get(j).getLabel_en());
                    }
                }
                if (!passenger.getMemberId().isEmpty()) {
                    setLoyaltyMemberId(passenger.getName(), passenger.getMemberId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches tickets by exact passenger name, the same key setUpGUIDS uses for reservation GUIDs.
     */
    private void setLoyaltyMemberId(String name, String id) {
        for (TheTickets ticket : tickets_new) {
            if (ticket.getName().equals(name)) {
                ticket.setLoyaltyMemberId(id);
            }
        }
    }

    /**
     * Requests the signed-in user's vouchers. An expired session signs the user out locally and
     * shows the login icon again. Otherwise the usable coupons are shown for picking, and the
     * chosen usable ones replace account_coupons; manual_coupons, by contrast, is appended to.
     */
    private void fetchCoupons() {
        GET get = new GET(WebPayment.this, 0, R.style.spots_dialog,
                getString(R.string.spots_get_coupons), true, true);
        get.gListener = (requestCode, server_result) -> {
            if (Utils.updateSessionStatus(server_result)) {
                try {
                    MainActivity.user = null;
                    WebPayment.loginIcon.setVisibility(View.VISIBLE);
                    Utils.showDismissDialog(WebPayment.this, getString(R.string.app_name),
                            getString(R.string.session_expired));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ArrayList<TheCoupons> usableCoupons = CouponsParser.parseCoupons(server_result);
                if (PaymentUtils.getNumOfUsableCoupons(usableCoupons) > 0) {
                    pUtils.showUsersCoupons(usableCoupons, WebPayment.this);
                    pUtils.couponsCallback = usable -> {
                        WebPayment.account_coupons = new ArrayList<>();
                        for (TheCoupons coupon : usable) {
                            if (coupon.getIs_usable() == 1) {
                                WebPayment.account_coupons.add(coupon);
                            }
                        }
                        updateCouponsET(WebPayment.this);
                    };

                } else {
                    Utils.showDismissDialog(WebPayment.this, getString(R.string.coupons_pay),
                            getString(R.string.no_usable_coupons));
                }
            }
        };
        get.execute(MainActivity.MAIN_URL + "&c=b.customers&op=list_vouchers");
    }

    /**
     * Next is shown whenever any of the four boxes is checked. Because the payment listeners call
     * this before unchecking their siblings, the final call determines the state that is left.
     */
    private void updateNextButton() {
        if (coupons_check.isChecked() || alpha_check.isChecked() || masterpass_check.isChecked() || paypal_check.isChecked()) {
            next.setVisibility(View.VISIBLE);
            next.requestFocus();
        } else {
            next.setVisibility(View.GONE);
        }

    }

    /**
     * Adds the values of both coupon lists and writes the label followed by the formatted sum into
     * the shared couponsET. For example, coupons worth 5.00 and 2.50 show the label with 7.50.
     */
    public static void updateCouponsET(Activity activity) {
        double sum = 0.0;
        for (TheCoupons coupon : WebPayment.account_coupons) {
            double cost = coupon.getValue();
            sum = sum + cost;
        }
        for (TheCoupons coupon : WebPayment.manual_coupons) {
            double cost = coupon.getValue();
            sum = sum + cost;
        }
        String string_sum = activity.getString(R.string.coupon_sum);
        string_sum = string_sum.concat(" ");
        string_sum = string_sum.concat(Utils.getFormattedPrice(sum, true));
        WebPayment.couponsET.setText(string_sum);
    }

    /**
     * The promo text is chosen by locale. The dialog cannot be cancelled, so one of its buttons
     * must be pressed; either button records the choice in use_promo and recalculates the costs.
     * The window animation is set on the created dialog before it is shown.
     */
    private void showOfferDialog() {
        String promo_title, promo_info;
        if (Locale.getDefault().getLanguage().equals("el")) {
            promo_title = Promos.label_el;
            promo_info = Promos.info_el;
        } else {
            promo_title = Promos.label_en;
            promo_info = Promos.info_en;
        }

        try {
            final AlertDialog dialog = new AlertDialog.Builder(WebPayment.this)
                    .setNegativeButton(getString(R.string.dismiss), (dialog1, which) -> {
                        use_promo = false;
                        runCalcCosts();
                    })
                    .
                            setPositiveButton("OK", (dialog12, which) -> {
                                use_promo = true;
                                runCalcCosts();
                            }).create();
            dialog.getWindow().getAttributes().windowAnimations =
                    R.style.dialog_animations;
            View view = LayoutInflater.from(WebPayment.this).inflate(R.layout.dialog_header, null);
            TextView tv = view.findViewById(R.id.tv);
            tv.setText(getString(R.string.promt_title));
            dialog.setCustomTitle(view);
            dialog.setMessage(promo_title.concat("\n").concat(promo_info).concat("\n\n").concat(getString(R.string.promt_promo)));
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always prices the trip as "alpha"/"auto" with no coupons and op rdr_calc_costs, so the
     * result depends only on passengers and legs. The reply returns as request code 0.
     */
    private void runCalcCosts() {
        ATPost post = new ATPost(this, 0, R.style.spots_dialog,
                getString(R.string.spots_wait), true, true);
        post.iPostTicket = this;
        String mail = passengers.get(0).getMail();
        String mobile = passengers.get(0).getMobileNumber();
        String name = passengers.get(0).getName().replaceAll(" ", "+");
        String preparePOST =
                CreatePrepare.createPrepare(this,
                        "alpha", "auto", name, mobile, mail, "rdr_calc_costs", passengers, goLegs, returnLegs, new ArrayList<>(), false, false);
        post.execute(preparePOST.concat(new TermsHandler(this).getRDR()));
    }

    /**
     * Lays out the PaymentAdapter items in a two-column grid, giving each item a 2-pixel right
     * offset.
     */
    private void horizontalRV() {
        RecyclerView rv = findViewById(R.id.horizontal_rv);

        // init recyclerview
        PaymentAdapter adapter = new PaymentAdapter(this);
        GridLayoutManager llm = new GridLayoutManager(this, 2);
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.right = 2;
            }
        });
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);
    }
}
