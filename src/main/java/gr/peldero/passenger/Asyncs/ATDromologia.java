/*
 * Fetches a route search from a server over HTTPS and turns the JSON reply into trips made of
 * legs, handing them to a listener on the UI thread. The caller passes the URL, origin,
 * destination and two dates. doInBackground builds a form body and posts it through fetchResponse
 * with one retry. onPostExecute hides the progress dialog, checks the reply with
 * Utils.versionCheck and picks the one-way or the return parser by travel type. Both parsers share
 * the trips and legs fields and a running leg counter, and each builds a BookableOnChannel for
 * every leg from its trip's boc object.
 */
package gr.peldero.passenger.Asyncs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import dmax.dialog.SpotsDialog;

import gr.peldero.passenger.POJOS.BookableOnChannel;
import gr.peldero.passenger.POJOS.TheAvailableTrips2;
import gr.peldero.passenger.POJOS.TheTripLegs;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.math3.util.Precision;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ATDromologia extends AsyncTask<String, Void, String> {
    /**
     * Receives the parsed trips in onPostExecute; it is called without a null check, so it must be
     * assigned before the task finishes.
     */
    public DromologiaListener dromologiaListener;
    /**
     * The value 1 selects the one-way parser and any other value selects the return parser; it is
     * also sent to the server as travel_type.
     */
    private final int trave_type;
    private final Context context;
    /**
     * Rebuilt by each parse method and holds the list that is passed to the listener.
     */
    private ArrayList<TheAvailableTrips2> trips;
    /**
     * Scratch list for the trip being parsed, replaced with a new list for each trip so that
     * earlier trips keep their own legs.
     */
    private ArrayList<TheTripLegs> legs;

    private long start;
    private AlertDialog dialog;

    public ATDromologia(Context context, int trave_type) {
        this.trave_type = trave_type;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The context is cast to Activity here, so a non-activity context throws. The dialog is
        // created only while the activity is alive, which leaves dialog null otherwise.
        if (!((Activity) context).isFinishing()) {
            start = System.currentTimeMillis();
            dialog = new SpotsDialog(context, context.getString(R.string.spots_get_legs), R.style.spots_dialog);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Any device language other than Greek falls back to English.
        String lang = Locale.getDefault().getLanguage().equals("el") ? "el" : "en";
        // params[3] and params[4] are the outbound and return dates; %3A is the encoded colon, so
        // both times are sent as 23:59.
        String params_date = "&date=" + params[3] + "&rtn_date=" + params[4] + "&time=23%3A59&rtn_time=23%3A59";

        // Origin and destination come from params[1] and params[2] and are concatenated without
        // encoding, so they must already be form-safe. The repeated trena%5B%5D key is the encoded
        // form of trena[] and sends three values for the same field.
        String body = "c=dromologia&op=vres_dromologia&calculate_costs=1&apo=" + params[1] + "&pros=" + params[2] + params_date + "&time_type=anaxwrhsh&rtn_time_type=anaxwrhsh&trena%5B%5D=apla&trena%5B%5D=ic&trena%5B%5D=ice&travel_type=" + trave_type + "&lang=" + lang;

        // one retry on failure
        try {
            // params[0] is the endpoint URL. An IOException from the first attempt triggers
            // exactly one more attempt, and if that also fails the empty string goes to
            // onPostExecute.
            return fetchResponse(params[0], body);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                return fetchResponse(params[0], body);
            } catch (IOException e1) {
                e1.printStackTrace();
                return "";
            }
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        try {
            // Dismissal is skipped while the activity is finishing, and any exception from the
            // cast or the dismiss is only logged, so the reply is still processed.
            if (!((AppCompatActivity) context).isFinishing()) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a reply that passes Utils.versionCheck is parsed; otherwise an update dialog is
        // shown and the listener is never called.
        if (Utils.versionCheck(s)) {
            System.out.println("DROMOLOGIA VERSION OK");
            if (trave_type == 1) {
                //ONE WAY
                trips = parseDromologia(s);
            } else {
                //RETURN
                trips = parseDromologiaWithReturn(s);
            }
            // Called even when parsing stopped part way, in which case the list holds only the
            // trips completed before the error.
            dromologiaListener.getDromologia(trips);
        } else {
            System.out.println("DROMOLOGIA VERSION FAILED");
            Utils.showUpdateDialog((AppCompatActivity) context, context.getString(R.string.app_name), context.getString(R.string.server_connection_error));
        }
    }

    /**
     * Each element of data.metabash becomes one TheAvailableTrips2 whose legs come from its
     * segments array. A JSONException stops the loop and returns the trips finished so far. The
     * trip in progress is dropped because a trip is added only after all of its legs, and an empty
     * segments array also ends parsing there.
     */
    private ArrayList<TheAvailableTrips2> parseDromologia(String s) {
        trips = new ArrayList<>();
        System.out.println("--------------------- PARSING DROMOLOGIA  -----------------------");

        try {
            JSONObject jsobj = new JSONObject(s);
            JSONArray jsDataArray = jsobj.getJSONObject("data").getJSONArray("metabash");

            // k numbers legs across all trips, not per trip; with two trips of two and three
            // segments the legs get indices 0 to 1 and 2 to 4.
            int k = 0;
            for (int i = 0; i < jsDataArray.length(); i++) {

                String ttt = jsDataArray.getJSONObject(i).getString("ttt");

                // isNull is true for both a missing key and a JSON null, so either case passes
                // null on to toBookableOnChannel.
                JSONObject boc = jsDataArray.getJSONObject(i).isNull("boc") ? null : jsDataArray.getJSONObject(i).getJSONObject("boc");
                JSONArray segments = jsDataArray.getJSONObject(i).getJSONArray("segments");

                //ALWAYS WHEN THE FIRST LEG IS AVAILABLE THE REST ARE TOO (WE TE USE THIS ONLY)
                long mobile_bookable = segments.getJSONObject(0).getJSONObject("bookability").getLong("mobile");
                legs = new ArrayList<>();
                Utils.isInTimeForBooking(mobile_bookable);
                for (int j = 0; j < segments.length(); j++) {
                    JSONObject segmentItem = segments.getJSONObject(j);

                    String treno = segmentItem.getString("treno");
                    String apo = segmentItem.getString("apo");
                    String pros = segmentItem.getString("ews");
                    // parseTime turns the server's hour values into HH:MM; see the traces on that
                    // method.
                    String wra1 = parseTime(segmentItem.getString("wra1"));
                    String wra2 = parseTime(segmentItem.getString("wra2"));
                    String date1 = segmentItem.getString("date1");
                    String date2 = segmentItem.getString("date2");
                    String ddro = segmentItem.getString("ddro");
                    // Each class price is the sum of its e and k fields, from cost.a and cost.b.
                    // It is rounded to two decimals when the leg is built, so 12.3 + 0.456 =
                    // 12.756 becomes 12.76.
                    double cost_e = segmentItem.getJSONObject("cost").getJSONObject("a").getDouble("e") + segmentItem.getJSONObject("cost").getJSONObject("a").getDouble("k");
                    double cost_k = segmentItem.getJSONObject("cost").getJSONObject("b").getDouble("e") + segmentItem.getJSONObject("cost").getJSONObject("b").getDouble("k");

                    String fa = segmentItem.getJSONObject("seats").getString("fa");
                    String fb = segmentItem.getJSONObject("seats").getString("fb");

                    int kr_poss = segmentItem.getJSONObject("seats").getInt("kr_poss");
                    // The boolean is stored as 1 or 0 for the TheTripLegs constructor.
                    int is_this_my_ticket = segmentItem.getBoolean("has_reservation") ? 1 : 0;
                    //CHANNEL TO BOOK (SEE BookableOnChannel)
                    BookableOnChannel bookableOnChannel = toBookableOnChannel(boc);
                    // The 0 marks an outbound leg, and the return parser passes 1 for legs from
                    // epistrofh. Every leg of a trip carries the first segment's mobile value and
                    // a channel built from the same trip-level boc.
                    legs.add(new TheTripLegs(k, ttt, ddro,
                            date1, date2, wra1, wra2, apo,
                            pros, treno, Precision.round(cost_e, 2),
                            Precision.round(cost_k, 2), 0,
                            fa, fb, kr_poss,
                            is_this_my_ticket, mobile_bookable, bookableOnChannel));
                    k++;
                }
                trips.add(new TheAvailableTrips2(legs));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trips;
    }

    /**
     * Posts the form body and returns the whole reply with each line followed by a carriage
     * return, so lines a and b give a\rb\r. Exceptions from opening, writing or reading are thrown
     * to doInBackground, which handles the retry.
     */
    private String fetchResponse(String urlString, String body) throws IOException {

        StringBuffer sb = new StringBuffer();
        System.out.println("fetch dromologia " + urlString);
        URL url = new URL(urlString);
        System.out.println("fetch dromologia " + url.toString());
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setConnectTimeout(Utils.CONNECTION_TIMEOUT_MSECs);
        conn.setReadTimeout(Utils.CONN_READ_TIMEOUT_MSECs);
        conn.setUseCaches(false);

        conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        System.out.println("fetch dromologia " + body);
        OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());

        // The body is written with the platform default charset and flushed before getInputStream,
        // which completes the request and reads the reply.
        os.write(body);
        os.flush();

        InputStream in = conn.getInputStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(in));

        String line = "";
        while ((line = rd.readLine()) != null) {
            System.out.println(line);
            sb.append(line).append('\r');
        }
        rd.close();

        return sb.toString();
    }

    /**
     * Parses the outbound array metabash and then the return array epistrofh into one flat list,
     * with outbound trips first and return trips after them, told apart by the direction flag on
     * each leg. A JSONException behaves as in parseDromologia.
     */
    private ArrayList<TheAvailableTrips2> parseDromologiaWithReturn(String result) {
        trips = new ArrayList<>();

        try {
            JSONObject jsobj = new JSONObject(result);
            JSONArray jsDataArray = jsobj.getJSONObject("data").getJSONArray("metabash");
            JSONArray return_jsDataArray = new JSONObject(result).getJSONObject("data").getJSONArray("epistrofh");
            // One counter spans both loops, so return legs continue the numbering after the last
            // outbound leg.
            int k = 0;

            //FOR EVERY TRIP
            for (int i = 0; i < jsDataArray.length(); i++) {

                String ttt = jsDataArray.getJSONObject(i).getString("ttt");
                JSONObject boc = jsDataArray.getJSONObject(i).isNull("boc") ? null : jsDataArray.getJSONObject(i).getJSONObject("boc");
                JSONArray segments = jsDataArray.getJSONObject(i).getJSONArray("segments");

                //ALWAYS WHEN THE FIRST LEG IS AVAILABLE THE REST ARE TOO (WE USE THIS ONLY)
                long mobile_bookable = segments.getJSONObject(0).getJSONObject("bookability").getLong("mobile");

                //OUTBOUND LEGS
                legs = new ArrayList<>();
                //FOR EVERY LEG
                for (int j = 0; j < segments.length(); j++) {
                    JSONObject segmentItem = segments.getJSONObject(j);

                    String treno = segmentItem.getString("treno");
                    String apo = segmentItem.getString("apo");
                    String pros = segmentItem.getString("ews");
                    String wra1 = parseTime(segmentItem.getString("wra1"));
                    String wra2 = parseTime(segmentItem.getString("wra2"));
                    double cost_e = segmentItem.getJSONObject("cost").getJSONObject("a").getDouble("e") + segmentItem.getJSONObject("cost").getJSONObject("a").getDouble("k");
                    double cost_k = segmentItem.getJSONObject("cost").getJSONObject("b").getDouble("e") + segmentItem.getJSONObject("cost").getJSONObject("b").getDouble("k");
                    String date1 = segmentItem.getString("date1");
                    String date2 = segmentItem.getString("date2");
                    String ddro = segmentItem.getString("ddro");
                    String fa = segmentItem.getJSONObject("seats").getString("fa");
                    String fb = segmentItem.getJSONObject("seats").getString("fb");
                    int kr_poss = segmentItem.getJSONObject("seats").getInt("kr_poss");
                    int is_this_my_ticket = segmentItem.getBoolean("has_reservation") ? 1 : 0;

                    //CHANNEL TO BOOK (SEE BookableOnChannel)
                    BookableOnChannel bookableOnChannel = toBookableOnChannel(boc);

                    legs.add(new TheTripLegs(k, ttt, ddro,
                            date1, date2, wra1, wra2,
                            apo, pros, treno,
                            Precision.round(cost_e, 2), Precision.round(cost_k, 2), 0,
                            fa, fb, kr_poss,
                            is_this_my_ticket, mobile_bookable, bookableOnChannel));
                    k++;
                }

                Utils.isInTimeForBooking(mobile_bookable);
                trips.add(new TheAvailableTrips2(legs));
            }

            //FOR RETURN TRIP
            for (int i = 0; i < return_jsDataArray.length(); i++) {

                String ttt = return_jsDataArray.getJSONObject(i).getString("ttt");
                JSONObject boc = return_jsDataArray.getJSONObject(i).isNull("boc") ? null : return_jsDataArray.getJSONObject(i).getJSONObject("boc");
                JSONArray segments = return_jsDataArray.getJSONObject(i).getJSONArray("segments");

                legs = new ArrayList<>();
                //FOR EVERY LEG
                for (int j = 0; j < segments.length(); j++) {

                    JSONObject segmentItem = segments.getJSONObject(j);

                    String treno = segmentItem.getString("treno");
                    String apo = segmentItem.getString("apo");
                    String pros = segmentItem.getString("ews");
                    String wra1 = parseTime(segmentItem.getString("wra1"));
                    String wra2 = parseTime(segmentItem.getString("wra2"));
                    double cost_e = segmentItem.getJSONObject("cost").getJSONObject("a").getDouble("e") + segmentItem.getJSONObject("cost").getJSONObject("a").getDouble("k");
                    double cost_k = segmentItem.getJSONObject("cost").getJSONObject("b").getDouble("e") + segmentItem.getJSONObject("cost").getJSONObject("b").getDouble("k");
                    String date1 = segmentItem.getString("date1");
                    String date2 = segmentItem.getString("date2");
                    String ddro = segmentItem.getString("ddro");
                    String fa = segmentItem.getJSONObject("seats").getString("fa");
                    String fb = segmentItem.getJSONObject("seats").getString("fb");
                    int kr_poss = segmentItem.getJSONObject("seats").getInt("kr_poss");
                    // Unlike the outbound loop, each return leg reads its own bookability value
                    // instead of the first segment's.
                    long mobile_bookable = segmentItem.getJSONObject("bookability").getLong("mobile");
                    int is_this_my_ticket = segmentItem.getBoolean("has_reservation") ? 1 : 0;

                    //CHANNEL TO BOOK (SEE BookableOnChannel)
                    BookableOnChannel bookableOnChannel = toBookableOnChannel(boc);

                    // Direction flag 1 marks this as a return leg.
                    legs.add(new TheTripLegs(k, ttt, ddro,
                            date1, date2, wra1, wra2,
                            apo, pros, treno,
                            Precision.round(cost_e, 2), Precision.round(cost_k, 2), 1,
                            fa, fb, kr_poss,
                            is_this_my_ticket, mobile_bookable, bookableOnChannel));
                    k++;
                }

                trips.add(new TheAvailableTrips2(legs));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trips;
    }

    /**
     * Returns true at the first leg where neither class is marked "--"; an empty list gives false.
     */
    private boolean checkSeatAvailability(ArrayList<TheTripLegs> legs) {
        for (int i = 0; i < legs.size(); i++) {
            if (!legs.get(i).getAvailableA().equals("--") && !legs.get(i).getAvailableB().equals("--")) {
                return true;
            }
        }
        return false;
    }

    // normalizes times like "9.5" or ".30" to "HH:MM"
    private String parseTime(String time) {
        // Dots become colons first. "14" has no colon and becomes "14:00". ".5" starts with the
        // colon and has one digit after it, giving "00:50". "9.05" has the colon at index 1 with
        // two digits after it, giving "09:05". "14.3" has it at index 2 with one digit after it,
        // giving "14:30". Other shapes, such as three digits before the colon, are returned
        // unchanged.
        String wra = time.replace(".", ":");
        int indexOfColon = wra.indexOf(':');
        int lengthString = wra.length();
        if (!wra.contains(":")) {
            wra = wra + ":00";
        } else if (wra.charAt(0) == ':') {
            if (lengthString - indexOfColon == 3) {
                wra = "00" + wra;
            } else if (lengthString - indexOfColon == 2) {
                wra = "00" + wra + "0";
            }
        } else if (indexOfColon == 1) {
            if (lengthString - indexOfColon == 2) {
                wra = "0" + wra + "0";
            } else if (lengthString - indexOfColon == 3) {
                wra = "0" + wra;
            }
        } else if (indexOfColon == 2) {
            if (lengthString - indexOfColon == 2) {
                wra = wra + "0";
            }
        }

        return wra;
    }

    /**
     * Builds the channel flags in the order gkise, web, mobile. If boc lacks any of the three keys
     * or holds a non-integer value, the error branch is taken.
     */
    private BookableOnChannel toBookableOnChannel(JSONObject boc) {
        BookableOnChannel bookableOnChannel;
        if (boc == null) {
            //WE ALWAYS ASSUME THAT THE mobile IS AVAILABLE
            bookableOnChannel = new BookableOnChannel(0, 0, 1);
        } else {
            //ON ERROR NO CHANNEL IS BOOKABLE
            try {
                bookableOnChannel = new BookableOnChannel(boc.getInt("gkise"), boc.getInt("web"), boc.getInt("mobile"));
            } catch (JSONException e) {
                bookableOnChannel = new BookableOnChannel(0, 0, 0);
            }
        }
        return bookableOnChannel;
    }

    /**
     * Implemented by the caller to receive the trip list; it runs on the UI thread from
     * onPostExecute.
     */
    public interface DromologiaListener {
        void getDromologia(ArrayList<TheAvailableTrips2> res);
    }
}
