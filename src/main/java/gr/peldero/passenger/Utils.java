/*
 * Static helpers for the passenger app: station-name lookups over the node list, dialogs, toasts,
 * snackbars and keyboard control, checks on server JSON replies, price and time formatting, and
 * PIN view resets. Station lookups read MainActivity.depNodes when it holds nodes and otherwise
 * load them from DatabaseNew. Static fields hold app-wide state, such as the ticket lists and the
 * flag that keeps only one update dialog open. Reply checks parse the JSON themselves and return a
 * fixed result when parsing fails. updateSessionStatus also clears MainActivity.user on a
 * not-logged-in reply.
 */
package gr.peldero.passenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import gr.peldero.passenger.POJOS.MyTickets;
import gr.peldero.passenger.POJOS.TheCoupons;
import gr.peldero.passenger.POJOS.TheNodes;
import gr.peldero.passenger.POJOS.TheSeats;
import gr.peldero.passenger.POJOS.TheTripLegs;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Number of PIN digits. SetAllPinViewsBackground walks exactly this many children of the PIN
     * layout.
     */
    public static final int PIN_LENGTH = 4;
    public static final String PRIVACY_GREEK_URL = "http://www.rail-passenger.example/wp-content/uploads/policies/Privacy_Policy.pdf";
    public static final String PRIVACY_ENGLISH_URL = "http://www.rail-passenger.example/wp-content/uploads/policies/Privacy_Policy_en.pdf";
    public static final String TERMS_GREEK_URL = "https://www.rail-passenger.example/wp-content/uploads/2021/01/%CE%92%CE%91%CE%A3%CE%99%CE%9A%CE%9F%CE%99-%CE%9F%CE%A1%CE%9F%CE%99-%CE%9C%CE%95%CE%A4%CE%91%CE%A6%CE%9F%CE%A1%CE%91%CE%A3-%CE%95%CE%A0%CE%99%CE%92%CE%91%CE%A4%CE%A9%CE%9D-%CE%99%CE%91%CE%9D%CE%9F%CE%A5%CE%91%CE%A1%CE%99%CE%9F%CE%A3-2021-1.pdf";
    public static final String TERMS_ENGLISH_URL = "https://www.rail-passenger.example/wp-content/uploads/2021/01/PASSENGERS-TRAVEL-TERMS-AND-CONDITIONS-JANUARY-2021-1.pdf";
    public static String noticeEn = "", noticeGr = "", noticeMemberEn = "", noticeMemberGr = "";
    public static final int PERMISSION_READ_WRITE_CALENDAR = 1978;
    public static boolean USE_PROMO;


    public static boolean DB_UPDATED;
    /**
     * Set while an update dialog is open, so showUpdateDialog shows at most one. Either button
     * clears it, and because the dialog is not cancelable, those buttons are its only way to
     * close.
     */
    private static boolean isUpdateDialogShown = false;
    /**
     * Static ticket lists shared across the app, one each for active, inactive and cancelled
     * tickets. They are null until assigned.
     */
    public static ArrayList<MyTickets> activeTickets;
    public static ArrayList<MyTickets> inactiveTickets;
    public static ArrayList<MyTickets> cancelledTickets;

    /**
     * 7 days × 24 h × 3600 s × 1000 ms = 604800000.
     */
    public static final long MILLISECONDS_IN_A_WEEK = 604800000;
    /**
     * A 30-day month: 30 × 86400000 = 2592000000. That exceeds Integer.MAX_VALUE, so it needs the
     * L suffix.
     */
    public static final long MILLISECONDS_IN_A_MONTH = 2592000000L;

    /**
     * Connect timeout of 35000 ms, 5 s longer than the 30000 ms read timeout below. Both are
     * mutable statics.
     */
    public static int CONNECTION_TIMEOUT_MSECs = 35000;
    public static int CONN_READ_TIMEOUT_MSECs = 30000;


    /**
     * Each constant carries an int equal to its declaration order (WEEK 0, MONTH 1, NEVER 2),
     * which getValue returns.
     */
    public enum TimePeriod {
        WEEK(0),
        MONTH(1),
        NEVER(2);

        private int value;

        TimePeriod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Reverse lookup that returns the short code (getStat) of the first node whose Greek or
     * English label equals the full name, or null if none does. The node list is
     * MainActivity.depNodes when non-null and non-empty; otherwise it is read from DatabaseNew on
     * every call.
     */
    public static String getShortStationName(Context context, String stationNameFull) {
        ArrayList<TheNodes> depNodes;
        if (MainActivity.depNodes != null && MainActivity.depNodes.size() > 0) {
            depNodes = MainActivity.depNodes;
        } else {
            depNodes = new DatabaseNew(context).getAllNodes();
        }
        for (TheNodes n : depNodes) {
            if (n.getLabel_el().equals(stationNameFull) || n.getLabel_en().equals(stationNameFull)) {
                return n.getStat();
            }
        }
        return null;
    }

    /**
     * Returns the Greek label of the first node whose short code equals stationNameShort, or null.
     * Passing a full name finds nothing, because only getStat is compared.
     */
    public static String getFullStationName(Context context, String stationNameShort) {
        ArrayList<TheNodes> depNodes;
        if (MainActivity.depNodes != null && MainActivity.depNodes.size() > 0) {
            depNodes = MainActivity.depNodes;
        } else {
            depNodes = new DatabaseNew(context).getAllNodes();
        }
        for (TheNodes n : depNodes) {
            if (n.getStat().equals(stationNameShort)) {
                return n.getLabel_el();
            }
        }
        return null;
    }

    /**
     * Returns the English label of the first node whose short code or Greek label equals station,
     * so either form is accepted. Returns null when nothing matches.
     */
    public static String getFullENName(Context context, String station) {
        ArrayList<TheNodes> depNodes;
        if (MainActivity.depNodes != null && MainActivity.depNodes.size() > 0) {
            depNodes = MainActivity.depNodes;
        } else {
            depNodes = new DatabaseNew(context).getAllNodes();
        }
        for (TheNodes n : depNodes) {
            if (n.getStat().equals(station) || n.getLabel_el().equals(station)) {
                return n.getLabel_en();
            }
        }
        return null;
    }

    // a station's name in the app's language, or the fallback where the nodes have no such station
    public static String getStationName(Context context, String station, String fallback) {
        // A Greek default locale uses getFullStationName, which matches short codes only. Any
        // other language uses getFullENName, which also accepts a Greek label.
        String name = Locale.getDefault().getLanguage().equals("el")
                ? getFullStationName(context, station) : getFullENName(context, station);
        return name != null ? name : fallback;
    }

    /**
     * Shows a non-cancelable prompt with Dismiss and Upgrade buttons. A call made while one is
     * open does nothing. Exceptions from building or showing the dialog are printed and swallowed.
     */
    public static void showUpdateDialog(final Activity activity, String title, String message) {
        try {
            if (!isUpdateDialogShown) {
                isUpdateDialogShown = true;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setNegativeButton(activity.getString(R.string.dismiss), (dialog, which) -> {
                    isUpdateDialogShown = false;
                    dialog.dismiss();
                });
                dialogBuilder.setPositiveButton(activity.getString(R.string.upgrade), (dialog, which) -> {
                    isUpdateDialogShown = false;
                    startStore(activity);
                });
                final AlertDialog alertDialog = dialogBuilder.create();
                // The animation style is applied after create(), once the dialog has a window, and
                // before show().
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
                // The dialog_header layout's tv view carries the title. Every dialog helper in
                // this class builds its header the same way.
                View view = LayoutInflater.from(activity).inflate(R.layout.dialog_header, null);
                TextView tv = view.findViewById(R.id.tv);
                tv.setText(title);
                alertDialog.setCustomTitle(view);
                alertDialog.setCancelable(false);
                alertDialog.setMessage(message);
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dialog shape as showUpdateDialog but without the single-instance flag. The empty
     * listener still closes it, because a builder button dismisses the dialog after its listener
     * runs.
     */
    public static void showDismissDialog(final Activity activity, String title, String message) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setNegativeButton(activity.getString(R.string.dismiss), (dialog, which) -> {
            });
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_header, null);
            TextView tv = view.findViewById(R.id.tv);
            tv.setText(title);
            alertDialog.setCustomTitle(view);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(message);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Check network connection
     */
    public static boolean checkInternetConnectivity(Activity activity, String title, String message) {
        // When NetworkUtils reports no connection, it shows the message in a dismiss dialog and
        // returns false, so callers can stop before making a request.
        if (!NetworkUtils.isOnline(activity)) {
            Utils.showDismissDialog(activity, title, message);
            return false;
        }
        return true;
    }

    public static void startStore(Activity activity) {
        final String appPackageName = "gr.peldero.passenger";
        // Opens the store listing for this fixed package id through an https URL. The system
        // resolves ACTION_VIEW to whichever app handles that link.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
    }

    public static void showFinishDialog(final Activity activity, String title, String message) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            // Dismissing also finishes the calling activity, so this dialog ends the screen it was
            // shown on.
            dialogBuilder.setNegativeButton(activity.getString(R.string.dismiss), (dialog, which) -> activity.finish());
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_header, null);
            TextView tv = view.findViewById(R.id.tv);
            tv.setText(title);
            alertDialog.setCustomTitle(view);
            alertDialog.setMessage(message);
            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a reply shaped data → datetime → train id → seats. Seats is an array of wagons, and
     * each wagon is an array of cells. The result keeps the reply's key order, mapping each
     * datetime to a map of train id to seat list. On any parse error the exception is printed and
     * the entries built so far are returned.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, ArrayList<TheSeats>>> getSeatsMap(LinkedHashMap<String, LinkedHashMap<String, ArrayList<TheSeats>>> seatsMap, ArrayList<TheTripLegs> depTrainList, ArrayList<TheTripLegs> retTrainList, String strSeatsJSON) {
        LinkedHashMap<String, LinkedHashMap<String, ArrayList<TheSeats>>> seatsBookingMap = new LinkedHashMap<>();
        try {
            JSONArray jSelectedSeats;
            JSONObject joAllSeats = new JSONObject(strSeatsJSON);
            //retrieve datetimes each containing a map of couch(class, price, seats) key value pairs
            Iterator<String> itDtms = joAllSeats.getJSONObject("data").keys();
            while (itDtms.hasNext()) {
                String strDtm = itDtms.next();
                LinkedHashMap<String, ArrayList<TheSeats>> trainSeatsMap;
                //retrieve trains matching each datetime in data
                if (joAllSeats.getJSONObject("data").optJSONObject(strDtm) != null) {
                    Iterator<String> itTrainId = joAllSeats.getJSONObject("data").getJSONObject(strDtm).keys();
                    trainSeatsMap = new LinkedHashMap<>();
                    //retrieve ids of trains including an array of wagons with seats
                    while (itTrainId.hasNext()) {
                        // One list per train is shared by all its wagons. Cells of successive
                        // wagons are appended in order, so the train's entry holds every wagon's
                        // cells.
                        ArrayList<TheSeats> trainSeatList = new ArrayList<>();
                        String strTrainId = itTrainId.next();
                        jSelectedSeats = joAllSeats.getJSONObject("data").getJSONObject(strDtm).getJSONObject(strTrainId).getJSONArray("seats");
                        //for each wagon, get the table indicating layout of seats
                        for (int j = 0; j < jSelectedSeats.length(); j++) {
                            JSONArray jTable = jSelectedSeats.getJSONArray(j);
                            //retrieve sit objects and inspect if type is "s"
                            for (int s = 0; s < jTable.length(); s++) {
                                JSONObject joSeat = jTable.getJSONObject(s);
                                // Only cells with t equal to s become seats. A t of d adds a
                                // placeholder, and any other type is dropped.
                                if (joSeat.get("t").toString().equals("s")) {
                                    int availability;
                                    String strDirection = joSeat.getString("vu");
                                    int intAva = joSeat.getInt("ava");
                                    // ava values 1, 2 and 3 all map to SEAT_AVAILABLE (1); every
                                    // other value maps to SEAT_NOT_AVAILABLE (0). For example, ava
                                    // 3 gives availability 1 and ava 0 gives 0.
                                    if (intAva == 1 || intAva == 2 || intAva == 3) {
                                        availability = WagonLayout.SEAT_AVAILABLE.getValue();
                                    } else {
                                        availability = WagonLayout.SEAT_NOT_AVAILABLE.getValue();
                                    }
                                    SeatDirection direction;
                                    if (strDirection.equals("\u03a0")) {
                                        direction = SeatDirection.FORWARD;
                                    } else if (strDirection.equals("U")) {
                                        direction = SeatDirection.BACKWARD;
                                    } else if (strDirection.equals("\u039f")) {
                                        direction = SeatDirection.BOTH_WAYS;
                                    } else {
                                        direction = SeatDirection.NOT_A_SEAT;
                                    }
                                    //set seat
                                    trainSeatList.add(new TheSeats(joSeat.getString("num"), availability, direction.getValue()));
                                } else //if it is not a seat, its probably a disabled block
                                    if (joSeat.getString("t").equals("d")) {
                                        // Placeholder cell with an empty number, availability 2
                                        // and NOT_A_SEAT, so the block still takes its position in
                                        // the layout.
                                        trainSeatList.add(new TheSeats("", 2, SeatDirection.NOT_A_SEAT.getValue()));
                                    }
                            }
                            //then make sure you insert all table (entire wagon) rows to trainSeatsMap per train
                            trainSeatsMap.put(strTrainId, trainSeatList);
                        }
                    }
                } else {
                    trainSeatsMap = new LinkedHashMap<>();
                }
                seatsBookingMap.put(strDtm, trainSeatsMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return seatsBookingMap;
    }


    /**
     * @param seatAvailabilityJSON returned JSON response
     * @return {@code boolean} true if version is correct, false otherwise
     */
    public static boolean versionCheck(String seatAvailabilityJSON) {
        boolean versionCorrect;
        try {
            JSONObject joVersionCheck = new JSONObject(seatAvailabilityJSON);
            int status = joVersionCheck.getInt("status");
            String errorCode = joVersionCheck.getString("errorCODE");
            if (status == 0 && errorCode.equals("ERR_42")) {
                versionCorrect = false;
            } else {
                versionCorrect = true;
            }
            return versionCorrect;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * True only for status 0 with messageCODE error_you_are_not_logged_in. Unparsable input or a
     * missing key gives false.
     */
    public static boolean isLoggedOut(String resultJSON) {
        try {
            JSONObject returnJSONObject = new JSONObject(resultJSON);
            int status = returnJSONObject.getInt("status");
            String messageCode = returnJSONObject.getString("messageCODE");
            return status == 0 && messageCode.equals("error_you_are_not_logged_in");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void showSnackbar(Activity activity, String message) {
        // The snackbar is anchored to the activity's content view. Its background is set to dark
        // gray and its text to the light card background color.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.DKGRAY);
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.cardview_light_background));
        snackbar.show();
    }

    public static void showToast(Context context, String message) {
        View layout;
        TextView text;

        // The toast's default view is replaced by the inflated toast_dialog layout, whose
        // toast_message view shows the text.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        layout = LayoutInflater.from(context).inflate(R.layout.toast_dialog, null);
        text = layout.findViewById(R.id.toast_message);
        text.setText(message);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Compares the current time in whole seconds since the epoch with timeWhenFull, so
     * timeWhenFull must also be in seconds. Both branches divide milliseconds by 1000. Equal
     * values count as too late.
     */
    public static boolean isInTimeForBooking(long timeWhenFull) {
        long serverTime;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            serverTime = System.currentTimeMillis() / 1000;
        } else {
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.setTime(date);
            serverTime = cal.getTimeInMillis() / 1000;
        }
        return serverTime < timeWhenFull;
    }


    /**
     * Uses the pattern #0.00 with the default locale's symbols, so 3.5 gives 3.50 in an English
     * locale and 3,50 in a Greek one. With show_currency, the locale's symbol for EUR is appended
     * with no space.
     */
    public static String getFormattedPrice(double price, boolean show_currency) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        df.applyPattern("#0.00");
        if (show_currency) {
            String currency = Currency.getInstance("EUR").getSymbol();
            return df.format(price).concat(currency);
        } else {
            return df.format(price);
        }
    }

    /**
     * String form of the overload above. The text goes through Double.valueOf, so non-numeric
     * input throws NumberFormatException to the caller.
     */
    public static String getFormattedPrice(String priceString, boolean show_currency) {
        double price = Double.valueOf(priceString);
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        df.applyPattern("#0.00");
        if (show_currency) {
            String currency = Currency.getInstance("EUR").getSymbol();
            return df.format(price).concat(currency);
        } else {
            return df.format(price);
        }
    }

    /**
     * The decimal separator is replaced by a colon, so the two fraction digits read as minutes:
     * 9.05 gives 09:05, and 14.3 gives 14:30 because the pattern pads to two digits.
     */
    public static String getFormattedTime(double time) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(':');
        DecimalFormat df = new DecimalFormat("00.00", symbols);
        return df.format(time);
    }

    public static String getFormattedTime(String stringTime) {
        // Text that already contains a colon is returned as is. Otherwise it is parsed and
        // formatted like the double overload, and unparsable text yields an empty string.
        if (stringTime.contains(":")) {
            return stringTime;
        } else {
            String formattedTime = "";
            try {
                double time = Double.valueOf(stringTime);
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator(':');
                DecimalFormat df = new DecimalFormat("00.00", symbols);
                formattedTime = df.format(time);
            } catch (NumberFormatException e) {
            }
            return formattedTime;
        }
    }

    /**
     * Sorts the given list in place by MM/yyyy expire date, earliest first, and returns that same
     * list. The sort is stable, so coupons expiring in the same month keep their order. An expire
     * date that doesn't fit the pattern makes parseLocalDate throw, which aborts the sort.
     */
    public static ArrayList<TheCoupons> orderByExpireDate(ArrayList<TheCoupons> couponsList) {
        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("MM/yyyy");
        Collections.sort(couponsList, (o1, o2) -> {
            LocalDate date1 = dateFormatter.parseLocalDate(o1.getExpire_date());
            LocalDate date2 = dateFormatter.parseLocalDate(o2.getExpire_date());
            return date1.compareTo(date2);
        });
        return couponsList;
    }

    /**
     * True only when the reply has status 0 with one of the two not-logged-in message codes; in
     * that case MainActivity.user is also cleared. Status 1, other replies and parse errors return
     * false and leave the user as is.
     */
    public static boolean updateSessionStatus(String json) {
        try {
            JSONObject returnJSONObject = new JSONObject(json);
            int status = returnJSONObject.getInt("status");
            if (status == 1) {
                return false;
            } else if (status == 0 && (returnJSONObject.getString("messageCODE").equals("msg_you_are_not_logged_in") || returnJSONObject.getString("messageCODE").equals("error_you_are_not_logged_in"))) {
                MainActivity.user = null;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the first 11 characters as abbreviated month, two-digit day and four-digit year in US
     * English. It then prints weekday, day, month and year in the default locale. Input shorter
     * than 11 characters throws StringIndexOutOfBoundsException.
     */
    public static String getPromoDate(String dtm) {
        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("MMM dd yyyy").withLocale(Locale.US);
        LocalDate date = dateFormatter.parseLocalDate(dtm.substring(0, 11));
        DateTimeFormatter printFormat = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
        return printFormat.print(date);
    }

    /**
     * Makes the field focusable, including in touch mode, then requests focus and optionally opens
     * the keyboard. A null field is ignored, as in the two keyboard helpers below.
     */
    public static void setFocus(Context context, EditText editText, boolean showSoftKeyboard) {
        if (editText == null) return;
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        if (showSoftKeyboard) {
            showSoftKeyboard(context, editText);
        }
    }

    public static void showSoftKeyboard(Context context, EditText editText) {
        if (editText == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    public static void hideSoftKeyboard(Context context, EditText editText) {
        if (editText == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void setDefaultPinBackground(ImageView imageView, int defaultPinResId) {
        imageView.setImageResource(defaultPinResId);
    }

    public static void setFocusedPinBackground(ImageView imageView, int focusedPinResId) {
        imageView.setImageResource(focusedPinResId);
    }

    /**
     * Sets the image of the first PIN_LENGTH children of layoutPin to the given resource, choosing
     * the default or focused setter by reset. Each of those children must be an ImageView.
     */
    private static void SetAllPinViewsBackground(LinearLayout layoutPin, int defaultPinResId, Boolean reset) {
        for (int i = 0; i < PIN_LENGTH; i++) {
            ImageView imgPin = (ImageView) layoutPin.getChildAt(i);
            if (reset) setDefaultPinBackground(imgPin, defaultPinResId);
            else setFocusedPinBackground(imgPin, defaultPinResId);
        }
    }

    /**
     * Clears the entered PIN and returns every PIN image to the default resource.
     */
    public static void resetPIN(EditText editText, int defaultPinResId, LinearLayout layoutPin) {
        editText.setText("");
        SetAllPinViewsBackground(layoutPin, defaultPinResId, true);
    }


    /**
     * True when at least one installed activity matches the intent in the default category.
     */
    private static boolean isPdfManageable(Activity activity, Intent intent) {
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Does nothing unless consent was accepted. An empty URL shows an error dialog. Otherwise the
     * URL opens as application/pdf through a chooser when some app handles PDFs, or as a plain
     * view intent when none does.
     */
    public static void openPdf(boolean consentAccepted, Activity activity, String privacyPolicyUrl) {
        if (consentAccepted) {
            if (!privacyPolicyUrl.isEmpty()) {
                Intent target = new Intent(Intent.ACTION_VIEW);
                target.setDataAndType(Uri.parse(privacyPolicyUrl), "application/pdf");
                if (isPdfManageable(activity, target)) {
                    Intent intent = Intent.createChooser(target, activity.getString(R.string.consent_open));
                    // setFlags replaces any flags already on the chooser intent with
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl)));
                }
            } else {
                Utils.showDismissDialog(activity, activity.getString(R.string.consent_error_header), activity.getString(R.string.consent_error_message));
            }
        }
    }

    /**
     * Resource-id form: it looks up the title and message strings, then shows a non-cancelable
     * dialog that only its OK button closes.
     */
    public static void showInformativeMessage(Context context, int titleResid, int messageResid) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setNegativeButton("OK", (dialog, which) -> dialog.dismiss())
                .create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_header, null);
        TextView tv = view.findViewById(R.id.tv);
        tv.setText(context.getString(titleResid));
        alertDialog.setCustomTitle(view);
        alertDialog.setMessage(context.getString(messageResid));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Unlike the Activity helpers above, both overloads accept any Context and let exceptions from
     * building or showing the dialog reach the caller.
     */
    public static void showInformativeMessage(Context context, String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setNegativeButton("OK", (dialog, which) -> dialog.dismiss())
                .create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_header, null);
        TextView tv = view.findViewById(R.id.tv);
        tv.setText(title);
        alertDialog.setCustomTitle(view);
        alertDialog.setMessage(message);
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
