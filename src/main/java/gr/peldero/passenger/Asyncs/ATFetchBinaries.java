/*
 * Downloads a passbook string for each ticket over HTTP GET, stores it in the local database under
 * the matching serial, and then notifies a listener. The two lists are paired by index, and the
 * size of serials decides how many requests are made. The single execute argument is a numeric key
 * that is sent zero-padded to four digits. A failed request is logged and skipped, so the listener
 * fires even when some or all tickets got no stored binary.
 */
package gr.peldero.passenger.Asyncs;

import android.content.Context;
import android.os.AsyncTask;

import gr.peldero.passenger.DatabaseNew;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class ATFetchBinaries extends AsyncTask<Integer, Void, Void> {
    private final DatabaseNew db;
    private final ArrayList<String> webTicketIds;
    private final ArrayList<Integer> serials;
    public FetchBinariesListener binariesListener;

    public ATFetchBinaries(Context ctx, ArrayList<String> webTicketIds, ArrayList<Integer> serials) {
        this.webTicketIds = webTicketIds;
        this.serials = serials;
        // One database helper is created here and shared by every insert in the loop.
        this.db = new DatabaseNew(ctx);
    }

    @Override
    protected Void doInBackground(Integer... integers) {
        int size = serials.size();
        for (int i = 0; i < size; i++) {
            try {
                String lang = "en";
                if (Locale.getDefault().getLanguage().equals("el")) {
                    lang = "el";
                }
                // Parameters are appended to MAIN_URL as they are. webTicketIds needs at least as
                // many entries as serials, and integers[0] must be supplied to execute.
                String passbook = getResponse(MainActivity.MAIN_URL + "&lang=" + lang + "&c=passbook&op=get&webticket_id=" + webTicketIds.get(i) + "&key=" + padCode(integers[0]) + "&type=string");
                db.addBinary(passbook, serials.get(i));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // binariesListener must be assigned before execute, because it is called without a null
        // check.
        binariesListener.binariesFetched();
    }

    /**
     * Returns the reply lines, each followed by a carriage return, and throws any IOException to
     * the loop, which logs it and moves to the next ticket.
     */
    private String getResponse(String urlString) throws IOException, JSONException {
        StringBuffer sb = new StringBuffer();
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(Utils.CONN_READ_TIMEOUT_MSECs);
        conn.setReadTimeout(Utils.CONN_READ_TIMEOUT_MSECs);
        conn.setUseCaches(false);
        conn.connect();
        InputStream in = conn.getInputStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(in));
        String line = "";
        while ((line = rd.readLine()) != null) {
            sb.append(line).append('\r');
        }

        rd.close();
        conn.disconnect();
        return sb.toString();
    }

    /**
     * Zero-pads to at least four digits, so 42 becomes 0042, while 12345 is kept whole.
     */
    private String padCode(int code) {
        DecimalFormat formatter = new DecimalFormat("0000");
        return formatter.format(code);
    }

    public interface FetchBinariesListener {
        void binariesFetched();
    }
}
