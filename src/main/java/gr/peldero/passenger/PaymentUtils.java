/*
 * Drives the ticket-payment screens: it reads the server's finalize response, writes each bought
 * ticket to the local database, fetches the tickets' binaries and then fills the RecyclerView
 * given to the constructor with the bought tickets. It also shows coupon dialogs, which return the
 * chosen coupons through couponsCallback, and a billing-address dialog, whose checked fields go to
 * iBillingInfo together with the payment values that enterBillingInfo stored in fields. The
 * billingInfo snapshot lives across dialog openings, so a reopened billing dialog is refilled with
 * what was last typed. Both couponsCallback and iBillingInfo are used without null checks, so the
 * caller must set them before the dialogs' buttons are pressed.
 */
package gr.peldero.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Adapters.AccountCouponsAdapter;
import gr.peldero.passenger.Adapters.BoughtTicketsAdapter;
import gr.peldero.passenger.Adapters.ManualCouponsAdapter;
import gr.peldero.passenger.Asyncs.ATFetchBinaries;
import gr.peldero.passenger.POJOS.BillingInfo;
import gr.peldero.passenger.POJOS.TheCalendarEvent;
import gr.peldero.passenger.POJOS.TheCoupons;
import gr.peldero.passenger.POJOS.TheTickets;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is bound to one activity and one results list, and its fields carry state from one
 * dialog call to the next.
 */
public class PaymentUtils {

    private Activity activity;
    /**
     * Receives the billing fields once all five pass validation; it is called straight from
     * handleEnterBillingInfo with no null check.
     */
    IBillingInfo iBillingInfo;
    private DatabaseNew db_new;
    private RecyclerView rv;
    /**
     * Null until the billing form is first saved; after that fillBillingInfo uses it to refill the
     * next dialog.
     */
    private BillingInfo billingInfo;
    // the payment that the billing dialog currently open belongs to
    private String acquirer, method, customerName, customerTel, customerMail, op;
    /**
     * Passed back unchanged to iBillingInfo together with requestCode.
     */
    private ArrayList<TheCoupons> coupons;
    private int requestCode;
    // the serials of the tickets on the bought-tickets form, for its "remind me"
    ArrayList<String> serials = new ArrayList<>();

    /**
     * Called by the Add button of either coupon dialog, with the static coupon list of that
     * dialog's adapter.
     */
    public interface CouponsCallback {
        void getCoupons(ArrayList<TheCoupons> coupons);
    }
    /**
     * Must be set before a coupon dialog's Add button is pressed.
     */
    public CouponsCallback couponsCallback;

    /**
     * rv is the list that showTicketsForm later fills; every instance opens its own DatabaseNew.
     */
    public PaymentUtils(Activity activity, RecyclerView rv) {
        this.activity = activity;
        this.db_new = new DatabaseNew(activity);
        this.rv = rv;
    }

    /**
     * Sorts the response into three cases: status 1 with data.success true is a purchase, status 0
     * with the insufficient-options code gets its own dialog, and anything else is a failure. For
     * example, status 1 with success false matches neither of the first two tests and shows
     * payment_failed2. Any exception, such as a missing key, shows payment_exception instead.
     */
    public void parseFinalizeResponse(String response, Button proceed_with_payment) {
        try {
            // skip anything that precedes the JSON body
            String finalize_response_JSON = response.substring(response.indexOf('{'));
            JSONObject after_payment_response = new JSONObject(finalize_response_JSON);
            int status_code = after_payment_response.getInt("status");
            if (status_code == 1 && after_payment_response.getJSONObject("data").getBoolean("success")) {
                JSONArray after_payment_response_tickets = after_payment_response.getJSONObject("data").getJSONArray("tickets");
                // batch_id, validation_code and total_paid are read once and written with every
                // ticket row.
                String hei_id = after_payment_response.getJSONObject("data").getString("batch_id");
                int pin = after_payment_response.getJSONObject("data").getInt("validation_code");
                int ept_idx;
                double total_paid = after_payment_response.getJSONObject("data").getJSONObject("cost").getDouble("total_paid");

                // Local list that hides the serials field; it holds the ticket ids as text, while
                // srls holds the serial numbers in the same order, and both go to ATFetchBinaries.
                ArrayList<String> serials = new ArrayList<>();
                ArrayList<Integer> srls = new ArrayList<>();

                for (int i = 0; i < after_payment_response_tickets.length(); i++) {
                    JSONObject jsonTicket = after_payment_response_tickets.getJSONObject(i);
                    int t_id = jsonTicket.getInt("id");
                    String t_name = jsonTicket.getString("onoma");
                    String t_traffic_code = jsonTicket.getString("treno");
                    int t_serial = jsonTicket.getInt("serial");
                    ept_idx = jsonTicket.getInt("ekpt_idx");
                    double t_cost = jsonTicket.getDouble("cost");

                    // isNull is true both for a JSON null and for a missing key, and either case
                    // is stored as an empty string.
                    String ht_card_id = (jsonTicket.isNull("ht_card_id")) ? "" : jsonTicket.getString("ht_card_id");
                    // Each ticket is written to the database before any binaries are fetched.
                    db_new.updateVerifiedTickets(hei_id, t_name,
                            ht_card_id, t_traffic_code, String.valueOf(t_id), t_serial, t_cost,
                            total_paid, pin, ept_idx);
                    serials.add(String.valueOf(t_id));
                    srls.add(t_serial);
                }

                // A stored offer is removed only on a successful purchase.
                if(Offers.hasUserOfferID(activity))
                    Offers.deleteOffer(activity);

                // The fetch is asynchronous, so the bought-tickets list appears only once the
                // listener fires, not when this method returns.
                ATFetchBinaries fetchBinaries = new ATFetchBinaries(activity,serials,srls);
                fetchBinaries.binariesListener = () -> {
                    showTicketsForm(finalize_response_JSON);
                };
                // The validation code goes to the fetch as its execute argument.
                fetchBinaries.execute(pin);

            } else if (status_code == 0 && after_payment_response.getString("messageCODE").equals("err_payment_options_not_sufficient")) {
                showNotSufficientDialog();
            } else {
                showPaymentFailedDialog(proceed_with_payment, R.string.payment_failed2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showPaymentFailedDialog(proceed_with_payment, R.string.payment_exception);
        }
    }
    /**
     * Hides the proceed button when one is given; null is allowed. The isFinishing check keeps a
     * dialog from being shown on an activity that is closing, and any error while showing it is
     * only logged.
     */
    private void showPaymentFailedDialog(Button proceed_with_payment, int messageId) {
        if (proceed_with_payment != null)
            proceed_with_payment.setVisibility(View.GONE);
        try {
            if(!activity.isFinishing())
                Utils.showFinishDialog(activity, activity.getString(R.string.ticket_buying), activity.getString(messageId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//private void
    /**
     * Same guard as the failure dialog, but the proceed button stays as it is.
     */
    private void showNotSufficientDialog() {
        try {
            if(!activity.isFinishing())
                Utils.showFinishDialog(activity, activity.getString(R.string.ticket_buying), activity.getString(R.string.options_insufficient));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//private void

    /**
     * Re-parses the finalize JSON to build one TheTickets row per ticket, and refills the serials
     * field from each ticket's serial key. If parsing fails partway, the rows built so far are
     * still shown. Calendar entries are added before the list is bound, and only when the user's
     * preference is on.
     */
    private void showTicketsForm(String finalize_response_JSON) {
        ArrayList<TheTickets> ticketsList = new ArrayList<>();
        serials = new ArrayList<>();
        try {
            JSONObject response_json = new JSONObject(finalize_response_JSON);
            JSONArray jsonArray = response_json.getJSONObject("data").getJSONArray("tickets");
            for (int i = 0; i < jsonArray.length(); i++) {
                serials.add(String.valueOf(response_json.getJSONObject("data").getJSONArray("tickets").getJSONObject(i).getString("serial")));
                // clas 1 gives "Α"; every other value gives "Β".
                String clas = response_json.getJSONObject("data").getJSONArray("tickets").getJSONObject(i).getInt("clas") == 1 ? "Α" : "Β";
                // A JSON null comes back from Android's getString as the text "null" and is shown
                // as "-". Otherwise the class letter, orde and seat are joined: clas 1, orde "3",
                // seat "45" gives "Α3/45".
                String seat = response_json.getJSONObject("data").getJSONArray("tickets").getJSONObject(i).getString("seat").equals("null") ? "-" : clas + response_json.getJSONObject("data").getJSONArray("tickets").getJSONObject(i).getString("orde") + "/" + response_json.getJSONObject("data").getJSONArray("tickets").getJSONObject(i).getString("seat");
                ticketsList.add(
                        new TheTickets(
   response_json.getJSONObject("data").getJSONArray("tickets").getJSONObject(i).getString("onoma"),
   response_json.getJSONObject("data").getJSONArray("tickets").getJSONObject(i).getString("apo"),
   response_json.getJSONObject("data").getJSONArray("tickets").getJSONObject(i).getString("ews"),
   response_json.getJSONObject("data").getJSONArray("tickets").getJSONObject(i).getString("t_anax"),
   response_json.getJSONObject("data").getJSONArray("tickets").getJSONObject(i).getDouble("cost"),
    seat,
        response_json.getJSONObject("data").getJSONArray("tickets").getJSONObject(i).getString("treno")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The preference defaults to false, so no calendar entries are made unless the user turned
        // it on.
        SharedPreferences complete_prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (complete_prefs.getBoolean("addTripToCalendar", false))
            addTripToCalendar(serials);
        BoughtTicketsAdapter boughtTickets = new BoughtTicketsAdapter(activity, ticketsList);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        rv.setLayoutManager(llm);
        rv.setAdapter(boughtTickets);
    }
    /**
     * Looks up the trip legs for one id and adds them to the calendar; nothing happens when the
     * lookup returns null or an empty list.
     */
    private void addTripToCalendar(String hei_id) {
        ArrayList<TheCalendarEvent> ticket_legs = db_new.getTicketLegs(hei_id);
        if (ticket_legs != null && ticket_legs.size() > 0) {
            CalendarUtils calendarUtils = new CalendarUtils(activity, ticket_legs);
            calendarUtils.addTripToCalendar();
        }
    }
    /**
     * Same as the single-id version, but the legs are looked up for a list of serials.
     */
    private void addTripToCalendar(ArrayList<String> serials) {
        ArrayList<TheCalendarEvent> ticket_legs = db_new.getTicketLegs(serials);
        if (ticket_legs != null && ticket_legs.size() > 0) {
            CalendarUtils calendarUtils = new CalendarUtils(activity, ticket_legs);
            calendarUtils.addTripToCalendar();
        }
    }

    /**
     * Keeps only the coupons with is_usable 1; if none remain, a plain "no coupons" dialog is
     * shown. Otherwise each kept coupon is re-marked by whether its serial appears in
     * WebPayment.account_coupons. Coupons that are not found are still listed, but with is_usable
     * 0. These TheCoupons objects are changed in place, so the caller's list sees the new flags.
     */
    public void showUsersCoupons(ArrayList<TheCoupons> retrieved_coupons, Activity activity) {
        ArrayList<TheCoupons> filtered_coupons = new ArrayList<>();
        for (int i = 0; i < retrieved_coupons.size(); i++) {
            if (retrieved_coupons.get(i).getIs_usable() == 1)
                filtered_coupons.add(retrieved_coupons.get(i));
        }
        if (filtered_coupons.size() > 0) {
            AlertDialog couponDialog = new AlertDialog.Builder(activity).create();
            View couponLoad = LayoutInflater.from(activity).inflate(R.layout.show_account_coupons_list, null);
            Button addCoupons = couponLoad.findViewById(R.id.add_coupons);
            // Hands back the adapter's static list, not filtered_coupons.
            addCoupons.setOnClickListener((View v) -> {
                couponDialog.dismiss();
                couponsCallback.getCoupons(AccountCouponsAdapter.coupons);
            });

            // ======= CHECK TO AVOID SHOWING COUPONS THAT DO NOT BELONG TO USER =================///
            for (TheCoupons coupon : filtered_coupons) {
                // Reset to 0, then set back to 1 on the first serial match; for kept coupons A and
                // B with only B on the account, A ends at 0 and B at 1.
                coupon.setIs_usable(0);
                for (TheCoupons accountCoupon : WebPayment.account_coupons) {
                    if (accountCoupon.getSerial().equals(coupon.getSerial())) {
                        coupon.setIs_usable(1);
                        break;
                    }
                }
            }//for
            // =========================================================================================//

            ImageView close = couponLoad.findViewById(R.id.close_coupons);
            close.setOnClickListener(view -> hideDialogWithAnimation(couponDialog, close));
            RecyclerView rv = couponLoad.findViewById(R.id.coupons_rv);
            // The list is shown sorted by expiry date, and the Add button is given to the adapter.
            AccountCouponsAdapter adapter = new AccountCouponsAdapter(activity, Utils.orderByExpireDate(filtered_coupons), addCoupons);
            LinearLayoutManager llm = new LinearLayoutManager(activity);
            rv.setNestedScrollingEnabled(false);
            rv.setLayoutManager(llm);
            rv.setAdapter(adapter);
            // The animation is set before show so that it applies to the opening.
            couponDialog.getWindow().setWindowAnimations(R.style.zoom);
            couponDialog.setView(couponLoad);
            // Not cancelable, so it closes only through the close icon or the Add button.
            couponDialog.setCancelable(false);
            couponDialog.show();
        } else {
            View alertView = LayoutInflater.from(activity).inflate(R.layout.dialog_header, null);
            TextView header = alertView.findViewById(R.id.tv);
            header.setText(activity.getString(R.string.select_coupon));
            new AlertDialog.Builder(activity).setCustomTitle(alertView)
                    .setMessage(activity.getString(R.string.no_coupons_found))
                    .setNegativeButton(activity.getString(R.string.cancel),null)
                    .show();
        }
    }
    /**
     * Shows a dialog where the user types coupons into ManualCouponsAdapter; Add passes that
     * adapter's static list to couponsCallback.
     */
    public void showAddCoupons() {
        AlertDialog couponDialog = new AlertDialog.Builder(activity).create();
        View couponLoad = LayoutInflater.from(activity).inflate(R.layout.account_coupons_list2, null);
        ImageView edit = couponLoad.findViewById(R.id.new_coupon);
        Button addCoupons = couponLoad.findViewById(R.id.add_coupons);
        addCoupons.setOnClickListener((View v) -> {
            couponDialog.dismiss();
            couponsCallback.getCoupons(ManualCouponsAdapter.coupons);
        });
        RecyclerView rv = couponLoad.findViewById(R.id.coupons_rv);
        ManualCouponsAdapter adapter = new ManualCouponsAdapter(activity, edit, addCoupons);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(adapter);
        couponDialog.setCancelable(false);
        couponDialog.setView(couponLoad);
        couponDialog.show();
        // Clearing these two flags lets the text fields inside the custom view take focus and
        // bring up the soft keyboard, and the next line asks for the keyboard to be shown.
        couponDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        couponDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        couponDialog.getWindow().setWindowAnimations(R.style.zoom);
        ImageView close = couponLoad.findViewById(R.id.close_coupons);
        close.setOnClickListener(view -> hideDialogWithAnimation(couponDialog, close));
    }//public

    /**
     * Stores the payment values in fields, because the proceed button's handler reads them later
     * and passes them on unchanged. The form is refilled from the last saved snapshot.
     */
    void enterBillingInfo(String acquirer, String method, String customerName, String customerTel,
                          String customerMail, String op, ArrayList<TheCoupons> coupons, int requestCode) {
        this.acquirer = acquirer;
        this.method = method;
        this.customerName = customerName;
        this.customerTel = customerTel;
        this.customerMail = customerMail;
        this.op = op;
        this.coupons = coupons;
        this.requestCode = requestCode;
        AlertDialog infoDialog = new AlertDialog.Builder(activity).create();
        View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_billing_info, null);
        ImageView cancel = dialogLayout.findViewById(R.id.billing_info_cancel);
        Spinner billCountryCodeSpinner = dialogLayout.findViewById(R.id.billing_info_country_code_field);
        EditText billAddress = dialogLayout.findViewById(R.id.billing_info_address_field);
        EditText billCity = dialogLayout.findViewById(R.id.billing_info_city_field);
        EditText billPostalCode = dialogLayout.findViewById(R.id.billing_info_postal_code_field);
        EditText billState = dialogLayout.findViewById(R.id.billing_info_state_field);
        Button proceed = dialogLayout.findViewById(R.id.billing_info_proceed);
        ImageView editBillingAddress = dialogLayout.findViewById(R.id.billing_info_address_clear);
        ImageView editBillingCity = dialogLayout.findViewById(R.id.billing_info_city_clear);
        ImageView editBillingZip = dialogLayout.findViewById(R.id.billing_info_zip_code_clear);
        ImageView editBillingState = dialogLayout.findViewById(R.id.billing_info_state_clear);
        // Position 0 of this list is treated as no country chosen by handleEnterBillingInfo.
        ArrayAdapter<CharSequence> adapter_bill_country = ArrayAdapter.createFromResource(
                activity,
                R.array.country_codes_array,
                android.R.layout.simple_spinner_item);
        adapter_bill_country.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        billCountryCodeSpinner.setAdapter(adapter_bill_country);
        fillBillingInfo(billCountryCodeSpinner, billAddress, billCity, billPostalCode, billState);
        infoDialog.setCancelable(false);
        infoDialog.setView(dialogLayout);
        infoDialog.show();

        infoDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        infoDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        infoDialog.getWindow().setWindowAnimations(R.style.zoom);

        // The form is saved before closing, so cancelling keeps the typed values for the next
        // opening.
        cancel.setOnClickListener(clickView -> {
            setBillingInfo(billCountryCodeSpinner, billAddress, billCity, billPostalCode, billState);
            hideDialogWithAnimation(infoDialog, cancel);
        });

        // The listener is given this instance and all the form views it needs.
        proceed.setOnClickListener(new BillingInfoClickListener(this, billCountryCodeSpinner, billAddress,
                billCity, billPostalCode, billState, infoDialog, cancel));

        // Each clear icon empties its field and saves the form at once, so the cleared value also
        // stays cleared in the snapshot.
        editBillingAddress.setOnClickListener(clickedView -> {
            billAddress.setText("");
            setBillingInfo(billCountryCodeSpinner, billAddress, billCity, billPostalCode, billState);
        });

        editBillingCity.setOnClickListener(clickedView -> {
            billCity.setText("");
            setBillingInfo(billCountryCodeSpinner, billAddress, billCity, billPostalCode, billState);
        });

        editBillingZip.setOnClickListener(clickedView -> {
            billPostalCode.setText("");
            setBillingInfo(billCountryCodeSpinner, billAddress, billCity, billPostalCode, billState);
        });

        editBillingState.setOnClickListener(clickedView -> {
            billState.setText("");
            setBillingInfo(billCountryCodeSpinner, billAddress, billCity, billPostalCode, billState);
        });
    }//enterBillingInfo

    // checks the billing dialog's fields and passes them on to the caller of enterBillingInfo
    void handleEnterBillingInfo(Spinner billCountryCodeSpinner, EditText billAddress, EditText billCity,
                                EditText billPostalCode, EditText billState, AlertDialog infoDialog,
                                ImageView cancel, View view) {
        String bill_address, bill_city, bill_zip_code, bill_state, bill_country_code;
        int countrySelectedPos = billCountryCodeSpinner.getSelectedItemPosition();

        boolean validCountry = true, validAddress = true, validCity = true, validPostal = true, validState = true;

        // Position 0 leaves the country code empty and marks it invalid.
        if (billCountryCodeSpinner.getSelectedItemPosition() == 0) {
            bill_country_code = "";
            validCountry = false;
        } else {
            // the country code is the text inside the last parentheses
            String temp = (String) billCountryCodeSpinner.getItemAtPosition(billCountryCodeSpinner.getSelectedItemPosition());
            // The code is the text between the last "(" and ")", so an item such as "Name (XX)"
            // gives "XX".
            bill_country_code = temp.substring(temp.lastIndexOf("(") + 1, temp.lastIndexOf(")"));
        }

        // An empty field is marked invalid here, and the validators below would reject "" as well.
        if (billAddress.getText().toString().isEmpty()) {
            bill_address = "";
            validAddress = false;
        } else
            bill_address = billAddress.getText().toString();
        if (billCity.getText().toString().isEmpty()) {
            bill_city = "";
            validCity = false;
        } else
            bill_city = billCity.getText().toString();
        if (billPostalCode.getText().toString().isEmpty()) {
            bill_zip_code = "";
            validPostal = false;
        } else
            bill_zip_code = billPostalCode.getText().toString();
        if (billState.getText().toString().isEmpty()) {
            bill_state = "";
            validState = false;
        } else
            bill_state = billState.getText().toString();

        if (!isValidAddress(bill_address))
            validAddress = false;
        if (!isValidCity(bill_city))
            validCity = false;
        if (!isValidZipCode(bill_zip_code))
            validPostal = false;
        if (!isValidState(bill_state))
            validState = false;

        // The snapshot is saved whether or not the input is valid, so a rejected form keeps its
        // text and country position.
        setBillingInfo(countrySelectedPos, bill_country_code, bill_address, bill_city, bill_zip_code, bill_state);

        // Only when all five fields pass are the values handed on and the dialog closed; otherwise
        // the dialog stays open behind an error dialog.
        if (validCountry && validAddress && validCity && validPostal && validState) {
                //pass the billing info to the caller
                iBillingInfo.setBillingInfo(acquirer, method, customerName, customerTel,
                        customerMail, bill_country_code, bill_address, bill_city, bill_zip_code,
                        bill_state, op, coupons, requestCode);
            hideDialogWithAnimation(infoDialog, cancel);
        } else {
            // The names come in a fixed order (country, address, city, postal code, state), and
            // the list holds at least one entry, because this branch runs only when some field
            // failed.
            List<String> fields = getInvalidFields(validCountry, validAddress, validCity, validPostal, validState);
            int size = fields.size();
            String errorMessage = getErrorMessage(fields, size);
            showInfoDialog(activity.getString(R.string.billing_info_invalid_values_title), errorMessage);
        }
    }//handleEnterBillingInfo
    /**
     * True only when status is 1 and data.options_sufficient is 1; any parse error gives false.
     * Unlike parseFinalizeResponse, nothing before the '{' is skipped, so the response must be a
     * bare JSON object.
     */
    public boolean areOptionsSufficient(String response) {
        boolean sufficient_options = false;
        String paymentResponse_JSON = "";
        try {
            paymentResponse_JSON = response;
            JSONObject payment_response = new JSONObject(paymentResponse_JSON);
            int status_code = payment_response.getInt("status");
            if (status_code == 1) {
                if (payment_response.getJSONObject("data").getInt("options_sufficient") == 1)
                    sufficient_options = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return sufficient_options;
    }
    /**
     * Returns data.batch_id under the same conditions as areOptionsSufficient, and "" in every
     * other case, including parse errors.
     */
    public String getCouponBatch(String response) {
        String paymentResponse_JSON = "";
        String gc_batch = "";
        try {
            paymentResponse_JSON = response;
            JSONObject payment_response = new JSONObject(paymentResponse_JSON);
            int status_code = payment_response.getInt("status");
            if (status_code == 1) {
                JSONObject dataJsonObject = payment_response.getJSONObject("data");
                if (dataJsonObject.getInt("options_sufficient") == 1)
                    gc_batch = dataJsonObject.getString("batch_id");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return gc_batch;
    }

    /**
     * Counts only the coupons whose is_usable is exactly 1.
     */
    public static int getNumOfUsableCoupons(ArrayList<TheCoupons> coupons) {
        int usableCount = 0;
        for (TheCoupons coupon : coupons) {
            if (coupon.getIs_usable() == 1) {
                usableCount++;
            }
        }//for
        return usableCount;
    }
    /**
     * Adds up the value of the usable coupons and compares it with the ticket cost; an equal total
     * counts. For example, usable coupons of 5 and 10 against a cost of 12 give 15 >= 12, which is
     * true. An empty list gives 0, so the result is true only for a cost of 0 or less.
     */
    public static boolean shouldUseOnlyCoupons(double ticketsCost, ArrayList<TheCoupons> gcuse) {
        double couponsCost = 0;
        for (TheCoupons coupon : gcuse) {
            if (coupon.getIs_usable() == 1)
                couponsCost += coupon.getValue();
        }//for

        return couponsCost >= ticketsCost;
    }//public

    /**
     * Shrinks the close icon to nothing, then dismisses the dialog 200 ms later. The no-argument
     * Handler uses the calling thread's looper, so this must run on a looper thread such as the UI
     * thread where the click listeners run.
     */
    private void hideDialogWithAnimation(AlertDialog dialog, ImageView cancelView) {
        cancelView.animate().scaleX(0.0f);
        cancelView.animate().scaleY(0.0f);//zoom out
        new Handler().postDelayed(dialog::dismiss,200);
    }//hideDialogWithAnimation

    /**
     * Requires a space, at most 100 characters, no newline, at least one digit and one Latin or
     * Greek letter, and only letters, digits, '.', ',' or whitespace. "Main 12" passes; "Main St"
     * fails because it has no digit.
     */
    private boolean isValidAddress(String address) {
        if(address == null) return false;
        if(!address.contains(" ")) return false;
        if(address.length() > 100) return false;
        if(address.contains("\n")) return false;
        Pattern p = Pattern.compile("^(?=.*[0-9])(?=.*[a-zA-Zα-ωΑ-ΩήύίόώέάΉΎΊΌΏΈΆϋϊΰΐΫΪ])([a-zA-Zα-ωΑ-ΩήύίόώέάΉΎΊΌΏΈΆϋϊΰΐΫΪ0-9.,\\s]+)$");
        Matcher m = p.matcher(address);
        if(!m.matches()) return false;
        // split drops trailing empty parts, so "a1 " splits into one part and fails even though it
        // contains a space and matches the pattern.
        if(address.split(" ").length < 2) return false;
        return true;
    }//isValidAddress
    /**
     * Allows only Latin or Greek letters and whitespace, up to 64 characters; digits fail, and so
     * does "" because the pattern needs at least one character.
     */
    private boolean isValidCity(String city) {
        if(city == null) return false;
        if(city.length() > 64) return false;
        if(city.contains("\n")) return false;
        Pattern p = Pattern.compile("^[a-zA-Zα-ωΑ-ΩήύίόώέάΉΎΊΌΏΈΆϋϊΰΐΫΪ\\s]+$");
        Matcher m = p.matcher(city);
        if(!m.matches()) return false;
        return true;
    }//isValidCity
    /**
     * Allows only Latin letters, digits and whitespace, up to 16 characters, so "12-345" fails on
     * the hyphen and Greek letters are rejected.
     */
    private boolean isValidZipCode(String postal) {
        if(postal == null) return false;
        if(postal.length() > 16) return false;
        if(postal.contains("\n")) return false;
        Pattern p = Pattern.compile("^[a-zA-Z\\s\\d]+$");
        Matcher m = p.matcher(postal);
        if(!m.matches()) return false;
        return true;
    }//isValidZipCode
    /**
     * Same character rule as the city check, with a limit of 50 characters.
     */
    private boolean isValidState(String state) {
        if(state == null) return false;
        if(state.length() > 50) return false;
        if(state.contains("\n")) return false;
        Pattern p = Pattern.compile("^[a-zA-Zα-ωΑ-ΩήύίόώέάΉΎΊΌΏΈΆϋϊΰΐΫΪ\\s]+$");
        Matcher m = p.matcher(state);
        if(!m.matches()) return false;
        return true;
    }//isValidState

    /**
     * Receives the payment values stored by enterBillingInfo together with the five checked
     * billing fields.
     */
    public interface IBillingInfo {
        void setBillingInfo(String acquirer, String method, String customerName,
                            String customerTel, String customerMail, String bill_country_code,
                            String bill_address, String bill_city, String bill_zip_code,
                            String bill_state, String op, ArrayList<TheCoupons> coupons, int requestCode);
    }//public

    /**
     * Saves the extracted country code and spinner position from a form that has been checked.
     */
    private void setBillingInfo(int countrySelectedPos, String bill_country_code,
                                String bill_address, String bill_city, String bill_zip_code,
                                String bill_state) {
        billingInfo = new BillingInfo(countrySelectedPos, bill_country_code, bill_address,
                bill_city, bill_zip_code, bill_state);
    }
    /**
     * Saves the form as it is, with the whole spinner label rather than the extracted code;
     * fillBillingInfo uses only the position.
     */
    private void setBillingInfo(Spinner billCountrySpinner, EditText billAddress, EditText billCity,
                                EditText billPostalCode, EditText billState) {
        billingInfo = new BillingInfo(billCountrySpinner.getSelectedItemPosition(),
                (String) billCountrySpinner.getItemAtPosition(billCountrySpinner.getSelectedItemPosition()),
                billAddress.getText().toString(),
                billCity.getText().toString(),
                billPostalCode.getText().toString(),
                billState.getText().toString());
    }
    /**
     * Does nothing before the first save; afterwards the stored index restores the spinner choice.
     */
    private void fillBillingInfo(Spinner billCountrySpinner, EditText billAddress, EditText billCity,
                                 EditText billPostalCode, EditText billState) {
        if (billingInfo != null) {
            billCountrySpinner.setSelection(billingInfo.getBillCountryIndex());
            billAddress.setText(billingInfo.getBillAddress());
            billCity.setText(billingInfo.getBillCity());
            billPostalCode.setText(billingInfo.getBillZip());
            billState.setText(billingInfo.getBillState());
        }
    }//private void

    /**
     * Adds the display name of each failed field, in the same fixed order as the checks.
     */
    private List<String> getInvalidFields(boolean validCountry, boolean validAddress, boolean validCity, boolean validPostal, boolean validState) {
        List<String> fields = new ArrayList<>();
        if (!validCountry)
            fields.add(activity.getString(R.string.billing_info_country_field));
        if (!validAddress)
            fields.add(activity.getString(R.string.billing_info_address_field));
        if (!validCity)
            fields.add(activity.getString(R.string.billing_info_city_field));
        if (!validPostal)
            fields.add(activity.getString(R.string.billing_info_postal_code_field));
        if (!validState)
            fields.add(activity.getString(R.string.billing_info_state_field));
        return fields;
    }//private List
    /**
     * Picks the format string with as many slots as there are failed fields; the default covers a
     * single field, which is the smallest count the caller can pass.
     */
    private String getErrorMessage(List<String> fields, int size) {
        switch (size) {
            case 2:
                return String.format(activity.getString(R.string.billing_info_invalid_values_two), fields.get(0), fields.get(1));
            case 3:
                return String.format(activity.getString(R.string.billing_info_invalid_values_three), fields.get(0), fields.get(1), fields.get(2));
            case 4:
                return String.format(activity.getString(R.string.billing_info_invalid_values_four), fields.get(0), fields.get(1), fields.get(2), fields.get(3));
            case 5:
                return String.format(activity.getString(R.string.billing_info_invalid_values_five), fields.get(0), fields.get(1), fields.get(2), fields.get(3), fields.get(4));
            default:
                return String.format(activity.getString(R.string.billing_info_invalid_values_one), fields.get(0));
        }
    }//private String

    /**
     * The dialog cannot be cancelled, so only the positive button closes it; its animation is set
     * through the window attributes before it is shown.
     */
    public void showInfoDialog(String title, String message) {
        AlertDialog.Builder infoBuilder = new AlertDialog.Builder(activity)
                .setPositiveButton(activity.getString(R.string.alert_positive_button), ((dialog1, which) -> {
                    dialog1.dismiss();
                }));
        AlertDialog infoDialog = infoBuilder.create();
        View alertView = LayoutInflater.from(activity).inflate(R.layout.dialog_header, null);
        ((TextView)alertView.findViewById(R.id.tv)).setText(title);
        infoDialog.setCustomTitle(alertView);
        infoDialog.setMessage(message);
        infoDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        infoDialog.setCancelable(false);
        infoDialog.show();
    }//showInfoDialog
}//public
