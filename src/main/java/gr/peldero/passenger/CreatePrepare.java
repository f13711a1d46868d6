package gr.peldero.passenger;

import android.app.Activity;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import gr.peldero.passenger.Account.Promos;
import gr.peldero.passenger.POJOS.TheCoupons;
import gr.peldero.passenger.POJOS.ThePassengers;
import gr.peldero.passenger.POJOS.TheTrainAndSeat;
import gr.peldero.passenger.POJOS.TheTripLegs;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds the form-encoded bodies for booking requests. Each section ends in "&" so sections join
 * with no separators, and the result always begins with "&" and ends with the c and op fields.
 */
public class CreatePrepare {

    /**
     * Builds the form-encoded request body for the given operation from the current
     * booking state.
     * <p>
     * The body is grouped by section: passengers, per-passenger seat selections, travel legs
     * (outbound and optionally return), payment method, customer contact details, optional
     * consent flags and, when promotions are enabled, the promo token.
     *
     * @param activity     the calling activity
     * @param acquirer     the acquirer code used as {@code payment[acquirer]}; pass an empty
     *                     string to select the voucher-only payment method
     * @param method       the payment method identifier passed as {@code payment[method]}
     * @param customerName the ticket holder's full name as {@code payment[customer][name]}
     * @param customerTel  the ticket holder's phone number as {@code payment[customer][tel]}
     * @param customerMail the ticket holder's e-mail address as {@code payment[customer][email]}
     * @param op           the operation name appended as {@code op}
     * @param passengers   the full list of passengers for this order
     * @param selTripLegs  the outbound travel legs to encode as {@code trip[parts][mtv][*]}
     * @param seTripLegs   the return travel legs to encode as {@code trip[parts][rtn][*]},
     *                     or null for single-trip bookings
     * @param vouchers     the list of vouchers to encode as {@code payment[vouchers][]},
     *                     or null if none apply
     * @param calCheck     not used when building the body
     * @param promoCheck   true to add the terms and GDPR consent fields
     * @return the form-encoded request body
     */
    static String createPrepare(Activity activity, String acquirer, String method, String customerName, String customerTel, String customerMail, String op,
                                ArrayList<ThePassengers> passengers,
                                ArrayList<TheTripLegs> selTripLegs,
                                ArrayList<TheTripLegs> seTripLegs,
                                ArrayList<TheCoupons> vouchers,
                                boolean calCheck,
                                boolean promoCheck) {

        String peopleString = "";
        String seatsString = "";

        // Passengers are keyed by list position, so people[0] is the first passenger. An empty
        // list adds no people or seat fields.
        for (int i = 0; i < passengers.size(); i++) {
            String curNo = String.valueOf(i);
            String welfare = String.valueOf(passengers.get(i).getEkpt());
            String memberId = passengers.get(i).getMemberId();

            // The passenger's seat field must hold a JSON array of train and seat pairs. The loop
            // below needs a non-null list, and Gson returns null for null or empty input.
            Type type = new TypeToken<ArrayList<TheTrainAndSeat>>() {
            }.getType();
            ArrayList<TheTrainAndSeat> trainAndSeatArrayList = new Gson().fromJson(passengers.get(i).getSeat(), type);

            for (int j = 0; j < trainAndSeatArrayList.size(); j++) {
                // A passenger with no seat on a train sends nothing for that train. A seat value
                // needs at least three characters: the first is clas, the rest is the key, the
                // second is orde and everything from the fourth character on is seat. For example
                // "B2-15" gives key "2-15", orde "2", seat "15" and clas "B".
                if (!trainAndSeatArrayList.get(j).getSeat().isEmpty()) {
                    seatsString += "seats[" + trainAndSeatArrayList.get(j).getTrain() + "][" + trainAndSeatArrayList.get(j).getSeat().substring(1) + "][orde]=" + trainAndSeatArrayList.get(j).getSeat().substring(1, 2);
                    seatsString += "&seats[" + trainAndSeatArrayList.get(j).getTrain() + "][" + trainAndSeatArrayList.get(j).getSeat().substring(1) + "][seat]=" + trainAndSeatArrayList.get(j).getSeat().substring(3);
                    // The offer field is always sent empty.
                    seatsString += "&seats[" + trainAndSeatArrayList.get(j).getTrain() + "][" + trainAndSeatArrayList.get(j).getSeat().substring(1) + "][offer]=";
                    seatsString += "&seats[" + trainAndSeatArrayList.get(j).getTrain() + "][" + trainAndSeatArrayList.get(j).getSeat().substring(1) + "][clas]=" + trainAndSeatArrayList.get(j).getSeat().substring(0, 1) + "&";
                }
            }
            // Spaces become "+" as in form encoding. No other character in the name is escaped.
            String passedName = passengers.get(i).getName().replaceAll(" ", "+");
            // The loyalty fragment begins with its own "&", so it follows the ekpt value directly.
            peopleString += "people[" + curNo + "][name]=" + passedName + "&" +
                    "people[" + curNo + "][ekpt]=" + welfare +
                    loyaltyMemberId(curNo, memberId) + "&";
        }

        String tripFieldMTV = "";
        // Each outbound leg goes under parts[mtv] by position and again under trena, keyed by
        // train number. A train in more than one leg, outbound or return, repeats the same trena
        // keys.
        for (int i = 0; i < selTripLegs.size(); i++) {
            String curNo = String.valueOf(i);
            tripFieldMTV += "trip[parts][mtv][" + curNo + "][treno]=" + selTripLegs.get(i).getTrain() +
                    "&trip[parts][mtv][" + curNo + "][ddro]=" + selTripLegs.get(i).getDDRO() +
                    "&trip[parts][mtv][" + curNo + "][apo]=" + selTripLegs.get(i).getFromStation() +
                    "&trip[parts][mtv][" + curNo + "][date1]=" + selTripLegs.get(i).getDepartDate() +
                    "&trip[parts][mtv][" + curNo + "][ews]=" + selTripLegs.get(i).getToStation() +
                    "&trip[trena][" + selTripLegs.get(i).getTrain() + "][treno]=" + selTripLegs.get(i).getTrain() +
                    "&trip[trena][" + selTripLegs.get(i).getTrain() + "][ddro]=" + selTripLegs.get(i).getDDRO() +
                    "&trip[trena][" + selTripLegs.get(i).getTrain() + "][apo]=" + selTripLegs.get(i).getFromStation() +
                    "&trip[trena][" + selTripLegs.get(i).getTrain() + "][date1]=" + selTripLegs.get(i).getDepartDate() +
                    "&trip[trena][" + selTripLegs.get(i).getTrain() + "][ews]=" + selTripLegs.get(i).getToStation() + "&";
        }
        String tripFieldRTN = "";
        // Null means a single trip and adds no return fields.
        if (seTripLegs != null) {
            for (int i = 0; i < seTripLegs.size(); i++) {
                String curNo = String.valueOf(i);
                tripFieldRTN += "trip[parts][rtn][" + curNo + "][treno]=" + seTripLegs.get(i).getTrain() +
                        "&trip[parts][rtn][" + curNo + "][ddro]=" + seTripLegs.get(i).getDDRO() +
                        "&trip[parts][rtn][" + curNo + "][apo]=" + seTripLegs.get(i).getFromStation() +
                        "&trip[parts][rtn][" + curNo + "][date1]=" + seTripLegs.get(i).getDepartDate() +
                        "&trip[parts][rtn][" + curNo + "][ews]=" + seTripLegs.get(i).getToStation() +
                        "&trip[trena][" + seTripLegs.get(i).getTrain() + "][treno]=" + seTripLegs.get(i).getTrain() +
                        "&trip[trena][" + seTripLegs.get(i).getTrain() + "][ddro]=" + seTripLegs.get(i).getDDRO() +
                        "&trip[trena][" + seTripLegs.get(i).getTrain() + "][apo]=" + seTripLegs.get(i).getFromStation() +
                        "&trip[trena][" + seTripLegs.get(i).getTrain() + "][date1]=" + seTripLegs.get(i).getDepartDate() +
                        "&trip[trena][" + seTripLegs.get(i).getTrain() + "][ews]=" + seTripLegs.get(i).getToStation() + "&";
            }
        }
        String gateway;
        // An empty acquirer selects payment by vouchers only. Card is 0, and acquirer and method
        // are sent blank whatever method holds.
        if (acquirer.isEmpty()) {
            String voucherString = "";
            if (vouchers != null) {
                for (TheCoupons voucher : vouchers) {
                    // Each serial becomes another payment[vouchers][] field carrying its own
                    // leading "&".
                    voucherString = voucherString.concat("&payment[vouchers][]=" + voucher.getSerial());
                }
            }
            gateway = "payment[payby][card]=0" + "&" +
                    "payment[payby][vouchers]=1" + voucherString + "&" +
                    "payment[acquirer]=" + "&" +
                    "payment[method]=";
        } else if (vouchers != null && vouchers.size() < 1) {
            gateway = "payment[payby][card]=1" + "&" +
                    "payment[payby][vouchers]=0" + "&" +
                    "payment[acquirer]=" + acquirer + "&" +
                    "payment[method]=" + method;
        } else {
            // Reached with a non-empty list or with null. Either way vouchers=1 is sent, and null
            // adds no serials.
            String voucherString = "";
            if (vouchers != null) {
                for (TheCoupons voucher : vouchers) {
                    voucherString = voucherString.concat("&payment[vouchers][]=" + voucher.getSerial());
                }
            }
            gateway = "payment[payby][card]=1" + "&" +
                    "payment[payby][vouchers]=1" + voucherString + "&" +
                    "payment[acquirer]=" + acquirer + "&" +
                    "payment[method]=" + method;
        }

        // Only tel and mail go through Uri.encode; the customer name is inserted as given.
        String url = peopleString +
                seatsString +
                tripFieldMTV +
                tripFieldRTN +
                gateway + "&" +
                "payment[customer][name]=" + customerName + "&" +
                "payment[customer][tel]=" + Uri.encode(customerTel) + "&" +
                "payment[customer][email]=" + Uri.encode(customerMail) + "&" +
                "payment[customer][allow_emails]=1&" +
                (promoCheck ? "&payment[customer][consent_terms]=1&payment[customer][consent_gdpr]=1&" : "");
        // With promotions enabled, the token goes just before c and op. Promos.offer_id must then
        // be non-null, because String.concat throws on null.
        url =  "&" + (Utils.USE_PROMO ? url.concat("purchase[token]=").concat(Promos.offer_id).concat("&")
                : url) + "c=b.wt_issuer&op=" + op;
        return url;
    }

    /**
     * Builds the form-encoded request body for the given operation from the current
     * booking state.
     * <p>
     * Like the other overload, except that it always pays by card, always adds the terms and
     * GDPR consent fields and additionally encodes the billing address fields.
     *
     * @param acquirer     the acquirer code used as {@code payment[acquirer]}
     * @param method       the payment method identifier passed as {@code payment[method]}
     * @param customerName the ticket holder's full name as {@code payment[customer][name]}
     * @param customerTel  the ticket holder's phone number as {@code payment[customer][tel]}
     * @param customerMail the ticket holder's e-mail address as {@code payment[customer][email]}
     * @param country      the billing country as {@code payment[billing_address][billing_address_country]}
     * @param address      the billing street address as
     *                     {@code payment[billing_address][billing_address_address]}
     * @param city         the billing city as {@code payment[billing_address][billing_address_city]}
     * @param zip          the billing postal code as {@code payment[billing_address][billing_address_zip]}
     * @param state        the billing state or region as
     *                     {@code payment[billing_address][billing_address_state]}
     * @param op           the operation name appended as {@code op}
     * @param passengers   the full list of passengers for this order; must not be {@code null}
     * @param selTripLegs  the outbound travel legs to encode as {@code trip[parts][mtv][*]}
     * @param seTripLegs   the return travel legs to encode as {@code trip[parts][rtn][*]},
     *                     or {@code null} for single-trip bookings
     * @param vouchers     the list of vouchers to encode as {@code payment[vouchers][]},
     *                     or {@code null} if none apply
     * @return the form-encoded request body
     */
    static String createPrepare(String acquirer, String method, String customerName, String customerTel, String customerMail, String country,
                                String address,
                                String city,
                                String zip,
                                String state,
                                String op,
                                ArrayList<ThePassengers> passengers,
                                ArrayList<TheTripLegs> selTripLegs,
                                ArrayList<TheTripLegs> seTripLegs,
                                ArrayList<TheCoupons> vouchers) {

        StringBuilder peopleStringBuilder = new StringBuilder();

        String seatsString = "";
        String peopleString = "";
        // Uses the same passenger and seat encoding as the other overload. peopleString is
        // refreshed from the builder on every pass, so it holds all passengers afterwards and
        // stays empty for an empty list.
        for (int i = 0; i < passengers.size(); i++) {
            String curNo = String.valueOf(i);
            String welfare = String.valueOf(passengers.get(i).getEkpt());
            String memberId = passengers.get(i).getMemberId();
            Type type = new TypeToken<ArrayList<TheTrainAndSeat>>() {
            }.getType();
            ArrayList<TheTrainAndSeat> trainAndSeatArrayList = new Gson().fromJson(passengers.get(i).getSeat(), type);

            for (int j = 0; j < trainAndSeatArrayList.size(); j++) {
                if (!trainAndSeatArrayList.get(j).getSeat().isEmpty()) {
                    seatsString += "seats[" + trainAndSeatArrayList.get(j).getTrain() + "][" + trainAndSeatArrayList.get(j).getSeat().substring(1) + "][orde]=" + trainAndSeatArrayList.get(j).getSeat().substring(1, 2);
                    seatsString += "&seats[" + trainAndSeatArrayList.get(j).getTrain() + "][" + trainAndSeatArrayList.get(j).getSeat().substring(1) + "][seat]=" + trainAndSeatArrayList.get(j).getSeat().substring(3);
                    seatsString += "&seats[" + trainAndSeatArrayList.get(j).getTrain() + "][" + trainAndSeatArrayList.get(j).getSeat().substring(1) + "][offer]=";
                    seatsString += "&seats[" + trainAndSeatArrayList.get(j).getTrain() + "][" + trainAndSeatArrayList.get(j).getSeat().substring(1) + "][clas]=" + trainAndSeatArrayList.get(j).getSeat().substring(0, 1) + "&";
                }
            }
            String passedName = passengers.get(i).getName().replaceAll(" ", "+");
            peopleStringBuilder.append("people[");
            peopleStringBuilder.append(curNo);
            peopleStringBuilder.append("][name]=");
            peopleStringBuilder.append(passedName);
            peopleStringBuilder.append("&people[");
            peopleStringBuilder.append(curNo);
            peopleStringBuilder.append("][ekpt]=");
            peopleStringBuilder.append(welfare);
            peopleStringBuilder.append(loyaltyMemberId(curNo, memberId));
            peopleStringBuilder.append("&");
            peopleString = peopleStringBuilder.toString();
        }

        // Uses the same leg encoding as the other overload, with trena keys repeating for a train
        // shared by several legs.
        String tripFieldMTV = "";
        for (int i = 0; i < selTripLegs.size(); i++) {
            String curNo = String.valueOf(i);
            tripFieldMTV += "trip[parts][mtv][" + curNo + "][treno]=" + selTripLegs.get(i).getTrain() +
                    "&trip[parts][mtv][" + curNo + "][ddro]=" + selTripLegs.get(i).getDDRO() +
                    "&trip[parts][mtv][" + curNo + "][apo]=" + selTripLegs.get(i).getFromStation() +
                    "&trip[parts][mtv][" + curNo + "][date1]=" + selTripLegs.get(i).getDepartDate() +
                    "&trip[parts][mtv][" + curNo + "][ews]=" + selTripLegs.get(i).getToStation() +
                    "&trip[trena][" + selTripLegs.get(i).getTrain() + "][treno]=" + selTripLegs.get(i).getTrain() +
                    "&trip[trena][" + selTripLegs.get(i).getTrain() + "][ddro]=" + selTripLegs.get(i).getDDRO() +
                    "&trip[trena][" + selTripLegs.get(i).getTrain() + "][apo]=" + selTripLegs.get(i).getFromStation() +
                    "&trip[trena][" + selTripLegs.get(i).getTrain() + "][date1]=" + selTripLegs.get(i).getDepartDate() +
                    "&trip[trena][" + selTripLegs.get(i).getTrain() + "][ews]=" + selTripLegs.get(i).getToStation() + "&";
        }
        String tripFieldRTN = "";
        if (seTripLegs != null) {

            for (int i = 0; i < seTripLegs.size(); i++) {
                String curNo = String.valueOf(i);
                tripFieldRTN += "trip[parts][rtn][" + curNo + "][treno]=" + seTripLegs.get(i).getTrain() +
                        "&trip[parts][rtn][" + curNo + "][ddro]=" + seTripLegs.get(i).getDDRO() +
                        "&trip[parts][rtn][" + curNo + "][apo]=" + seTripLegs.get(i).getFromStation() +
                        "&trip[parts][rtn][" + curNo + "][date1]=" + seTripLegs.get(i).getDepartDate() +
                        "&trip[parts][rtn][" + curNo + "][ews]=" + seTripLegs.get(i).getToStation() +
                        "&trip[trena][" + seTripLegs.get(i).getTrain() + "][treno]=" + seTripLegs.get(i).getTrain() +
                        "&trip[trena][" + seTripLegs.get(i).getTrain() + "][ddro]=" + seTripLegs.get(i).getDDRO() +
                        "&trip[trena][" + seTripLegs.get(i).getTrain() + "][apo]=" + seTripLegs.get(i).getFromStation() +
                        "&trip[trena][" + seTripLegs.get(i).getTrain() + "][date1]=" + seTripLegs.get(i).getDepartDate() +
                        "&trip[trena][" + seTripLegs.get(i).getTrain() + "][ews]=" + seTripLegs.get(i).getToStation() + "&";
            }
        }
        String gateway;
        // There is no voucher-only case here: card is always 1, even for an empty acquirer.
        if (vouchers != null && vouchers.size() < 1) {
            gateway = "payment[payby][card]=1" + "&" +
                    "payment[payby][vouchers]=0" + "&" +
                    "payment[acquirer]=" + acquirer + "&" +
                    "payment[method]=" + method;
        } else {
            // A non-empty list and null both send vouchers=1.
            String voucherString = "";
            if (vouchers != null) {
                for (TheCoupons voucher : vouchers) {
                    voucherString = voucherString.concat("&payment[vouchers][]=" + voucher.getSerial());
                }
            }
            gateway = "payment[payby][card]=1" + "&" +
                    "payment[payby][vouchers]=1" + voucherString + "&" +
                    "payment[acquirer]=" + acquirer + "&" +
                    "payment[method]=" + method;
        }
        // Consent fields are always sent. Billing fields are inserted as given, without encoding.
        String url = peopleString +
                seatsString +
                tripFieldMTV +
                tripFieldRTN +
                gateway + "&" +
                "payment[customer][name]=" + customerName + "&" +
                "payment[customer][tel]=" + Uri.encode(customerTel) + "&" +
                "payment[customer][email]=" + Uri.encode(customerMail) + "&" +
                "payment[customer][allow_emails]=1&" +
                "payment[customer][consent_terms]=1&" +
                "payment[customer][consent_gdpr]=1&" +
                "payment[billing_address][billing_address_country]=" + country + "&" +
                "payment[billing_address][billing_address_state]=" + state + "&" +
                "payment[billing_address][billing_address_zip]=" + zip + "&" +
                "payment[billing_address][billing_address_city]=" + city + "&" +
                "payment[billing_address][billing_address_address]=" + address + "&";
        // The same promo token rule as the other overload applies.
        url =  "&" + (Utils.USE_PROMO ? url.concat("purchase[token]=").concat(Promos.offer_id)
                .concat("&") : url) + "c=b.wt_issuer&op=" + op;
        return url;
    }

    /**
     * Returns the loyalty member ID field for a single passenger block in the order string.
     * <p>
     * Returns an empty string if {@code member} is null or empty, omitting the field from
     * the POST body. When a member ID is present, returns a parameter scoped to the
     * passenger at position {@code ID} within the {@code people[ID]} array.
     *
     * @param ID     the zero-based passenger index used as the array key in the POST body
     * @param member the loyalty member identifier; may be null or empty for non-loyalty passengers
     * @return an {@code ekpt_extras[loyalty_member_id]} fragment, or an empty string
     */
    private static String loyaltyMemberId(String ID, String member) {
        if (member == null || member.isEmpty()) return "";
        // For ID "1" and member "M7" this gives "&people[1][ekpt_extras][loyalty_member_id]=M7".
        return "&people[" + ID + "][ekpt_extras][loyalty_member_id]=" + member;
    }
}
