/*
 * Fetches the available seats for one or two lists of train legs with an HTTPS GET, behind a
 * progress dialog the user cannot cancel. doInBackground turns the legs into indexed query
 * parameters and returns the raw reply. onPostExecute closes the dialog and passes the reply to
 * seatsListener, or offers a retry-or-exit dialog. The same listener serves both the success path
 * and the retry button, so the caller must set it before the task completes.
 */
package gr.peldero.passenger.Asyncs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import dmax.dialog.SpotsDialog;

import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.POJOS.TheTripLegs;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class ATFetchSeats extends AsyncTask<ArrayList<TheTripLegs>, Void, String> {

    /**
     * Public field that the caller assigns after construction; onPostExecute and the retry button
     * both dereference it directly.
     */
    public SeatsListener seatsListener;
    private AlertDialog dialog;
    private Activity activity;
    private long start;

    public ATFetchSeats(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!activity.isFinishing()) {
            start = System.currentTimeMillis();
            dialog = new SpotsDialog(activity, activity.getString(R.string.spots_get_seats), R.style.spots_dialog);
            // Only onPostExecute closes this dialog. If the activity was finishing, no dialog is
            // created and the field stays null, which onPostExecute allows for.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(ArrayList<TheTripLegs>... params) {
        try {
            // Two lists select the outbound-plus-return request; any further lists are ignored.
            // Any exception is printed and becomes an empty string, which counts as a failure if
            // Utils.versionCheck lets it through.
            if (params.length > 1)
                return fetch(params[0], params[1]);
            else
                return fetch(params[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each leg i adds four parameters under trip[mtv][i]: treno, apo, ews and dbrd. dbrd is the
     * depart date with every hyphen removed, so a date written YYYY-MM-DD is sent as YYYYMMDD. Two
     * legs therefore yield indices 0 and 1.
     */
    private String fetch(ArrayList<TheTripLegs> tripLegs) throws Exception {
        int mtvNumber = tripLegs.size();
        String lang;
        // A Greek device locale asks for "el"; every other language falls back to "en".
        if (!Locale.getDefault().getLanguage().equals("el"))
            lang = "en";
        else
            lang = "el";

        String parameters = "";
        for (int i = 0; i < mtvNumber; i++) {
            String j = String.valueOf(i);
            parameters += "&trip[mtv][" + j + "][treno]=" + tripLegs.get(i).getTrain();
            parameters += "&trip[mtv][" + j + "][apo]=" + tripLegs.get(i).getFromStation();
            parameters += "&trip[mtv][" + j + "][ews]=" + tripLegs.get(i).getToStation();
            parameters += "&trip[mtv][" + j + "][dbrd]=" + tripLegs.get(i).getDepartDate().replace("-", "");
        }

        // Each line read gets a '\r' appended. A one-line reply "x" therefore comes back as "x\r",
        // and only an empty body gives "".
        StringBuffer result = new StringBuffer();
        URL url = new URL(MainActivity.MAIN_URL + "&c=krathsh_wt" + "&lang=" + lang + "&op=trip_available_seats_new" + parameters);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        con.setRequestMethod("GET");
        // This overload fixes the timeouts at 15 s to connect and 10 s to read. The two-list
        // overload takes them from Utils.
        con.setConnectTimeout(15000);
        con.setReadTimeout(10000);
        con.setUseCaches(false);

        // getInputStream throws for an HTTP error status, which doInBackground turns into an empty
        // result.
        InputStream in = con.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String temp;
        while ((temp = br.readLine()) != null) {
            result.append(temp).append('\r');
        }
        br.close();
        return result.toString();
    }

    /**
     * Sends the same request as the single-list fetch, with the return legs added under
     * trip[rtn][i] after all the trip[mtv][i] entries. Each list is indexed from 0 on its own, so
     * one leg each way gives mtv 0 and rtn 0.
     */
    private String fetch(ArrayList<TheTripLegs> tripLegs, ArrayList<TheTripLegs> rtnLegs) throws Exception {
        int mtvNumber = tripLegs.size();
        int rtnNumber = rtnLegs.size();

        String lang;
        if (!Locale.getDefault().getLanguage().equals("el"))
            lang = "en";
        else
            lang = "el";
        String parameters = "";
        for (int i = 0; i < mtvNumber; i++) {
            String j = String.valueOf(i);
            parameters += "&trip[mtv][" + j + "][treno]=" + tripLegs.get(i).getTrain();
            parameters += "&trip[mtv][" + j + "][apo]=" + tripLegs.get(i).getFromStation();
            parameters += "&trip[mtv][" + j + "][ews]=" + tripLegs.get(i).getToStation();
            parameters += "&trip[mtv][" + j + "][dbrd]=" + tripLegs.get(i).getDepartDate().replace("-", "");
        }
        for (int i = 0; i < rtnNumber; i++) {
            String j = String.valueOf(i);
            parameters += "&trip[rtn][" + j + "][treno]=" + rtnLegs.get(i).getTrain();
            parameters += "&trip[rtn][" + j + "][apo]=" + rtnLegs.get(i).getFromStation();
            parameters += "&trip[rtn][" + j + "][ews]=" + rtnLegs.get(i).getToStation();
            parameters += "&trip[rtn][" + j + "][dbrd]=" + rtnLegs.get(i).getDepartDate().replace("-", "");
        }
        parameters += "";

        StringBuffer result = new StringBuffer();
        URL url = new URL(MainActivity.MAIN_URL + "&c=krathsh_wt" + "&lang=" + lang + "&op=trip_available_seats_new" + parameters);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        con.setRequestMethod("GET");
        con.setConnectTimeout(Utils.CONNECTION_TIMEOUT_MSECs);
        con.setReadTimeout(Utils.CONN_READ_TIMEOUT_MSECs);

        InputStream in = con.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String temp;
        while ((temp = br.readLine()) != null) {
            result.append(temp).append('\r');
        }
        br.close();
        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            if (!activity.isFinishing() && dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If Utils.versionCheck rejects the reply, a finish dialog with the connection-error text
        // replaces the retry dialog.
        if (Utils.versionCheck(result)) {
            try {
                // A non-empty reply goes to the listener. An empty or null reply, or an exception
                // thrown by the listener itself, leads to seatsFetchFailed.
                if (result != null && !result.isEmpty()) {
                    seatsListener.onSeatsFetched(result);
                } else {
                    seatsFetchFailed();
                }
            } catch (Exception e) {
                e.printStackTrace();
                seatsFetchFailed();
            }
        } else {
            Utils.showFinishDialog(activity, activity.getString(R.string.app_name), activity.getString(R.string.server_connection_error));
        }
    }

    /**
     * Shows a non-cancelable dialog. Cancel finishes the activity, and repeat calls retrySeats,
     * leaving it to the caller to start a new task.
     */
    private void seatsFetchFailed() {
        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(activity).
                setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> {
                    activity.finish();
                }).
                setPositiveButton(activity.getString(R.string.repeat), (dialog, which) -> {
                    seatsListener.retrySeats();
                }).create();
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;

        View customDialogHeader = LayoutInflater.from(activity).inflate(R.layout.dialog_header, null);
        TextView headerTV = customDialogHeader.findViewById(R.id.tv);
        headerTV.setText(activity.getString(R.string.failed_connect));
        alertDialog.setCancelable(false);
        alertDialog.setCustomTitle(customDialogHeader);

        alertDialog.setMessage(activity.getString(R.string.failed_seats));
        alertDialog.show();
    }

    public interface SeatsListener {
        void onSeatsFetched(String result);
        void retrySeats();
    }

}
