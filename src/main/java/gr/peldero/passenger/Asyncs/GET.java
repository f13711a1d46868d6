/*
 * Performs an HTTP GET on a background thread and passes the body, with the caller's type code, to
 * GETListener on the main thread. For types below 2, the device language ("el" or "en") is
 * appended to the URL first. An optional non-cancelable dialog covers the request. When
 * shouldCheckVersion is true, Utils.versionCheck gates the result, and on failure an update dialog
 * is shown instead of calling the listener. Failed requests reach the listener as "" rather than
 * null.
 */
package gr.peldero.passenger.Asyncs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import dmax.dialog.SpotsDialog;

import gr.peldero.passenger.OKHTTP.CookiesInterceptor_Receive;
import gr.peldero.passenger.OKHTTP.CookiesInterceptor_Send;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class GET extends AsyncTask<String, Void, String> {

    /**
     * Must be assigned before the task completes, because onPostExecute calls it unchecked.
     */
    public GETListener gListener;

    /**
     * Starts as "" and is overwritten by doInBackground.
     */
    private String result = "";
    private final WeakReference<Activity> act;
    /**
     * Echoed back to the listener and also read by withLanguage, where values below 2 get the
     * language parameter.
     */
    private final int type;
    private final int theme;
    private final String message;
    private final boolean shouldCheckVersion;
    private final boolean show_dialog;
    private AlertDialog dialog;

    public GET(Activity act, int type, int theme, String message, boolean shouldCheckVersion, boolean show_dialog) {
        this.act = new WeakReference<>(act);
        this.type = type;
        this.theme = theme;
        this.message = message;
        this.shouldCheckVersion = shouldCheckVersion;
        this.show_dialog = show_dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (show_dialog && !act.get().isFinishing()) {
            dialog = new SpotsDialog(act.get(), message, theme);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String fullURL = withLanguage(params[0], type);

        try {
            result = fetchWithOKHTTP(fullURL);
        } catch (Exception e) {
            e.printStackTrace();
            // If the first attempt throws, the URL is retried once exactly as given. If that
            // throws too, result becomes the cause's text when there is one, or keeps its earlier
            // value.
            try {
                result = fetchWithOKHTTP(params[0]);
            } catch (Exception e2) {
                e2.printStackTrace();
                if (e2.getCause() != null) {
                    result = e2.getCause().toString();
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        try {
            // Any exception from the checks or from dismiss is only printed, so the listener still
            // gets the result.
            if (show_dialog && !act.get().isFinishing() && dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(shouldCheckVersion) {
            // Utils.versionCheck decides from the body alone whether the listener may receive it.
            if(Utils.versionCheck(result)) {
                System.out.println("GET VERSION OK");
                gListener.getListener(type, result);
            }
            else {
                System.out.println("GET VERSION FAILED");
                // act.get() is used unchecked, so the activity must still be reachable here.
                Utils.showUpdateDialog(act.get(), act.get().getString(R.string.app_name), act.get().getString(R.string.server_connection_error));
            }
        }
        else gListener.getListener(type, result);
    }

    /**
     * Returns the body on a 200 reply, or "" for a non-200 code or any exception, so it never
     * yields null.
     */
    private String fetchWithOKHTTP(String url){
        System.out.println("fetchWithOKHTTP "+url);
        String val;

        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout (Utils.CONN_READ_TIMEOUT_MSECs, TimeUnit.MILLISECONDS);
        client.setConnectTimeout (Utils.CONNECTION_TIMEOUT_MSECs, TimeUnit.MILLISECONDS);

        client.interceptors().add(new CookiesInterceptor_Send());
        client.interceptors().add(new CookiesInterceptor_Receive());

        try {
            com.squareup.okhttp.Request requestOkHttp = new com.squareup.okhttp.Request.Builder().url(url).build();
            com.squareup.okhttp.Response response = client.newCall(requestOkHttp).execute();
            Scanner s = new Scanner(response.body().byteStream(), "UTF-8").useDelimiter("\\A");
            val = s.hasNext() ? s.next() : "";
            int responseCode = response.code();
            // The full body is logged before the code check, so non-200 bodies are printed as
            // well.
            System.out.println("OKHTTP Reply:\n " + responseCode + " " + val);

            if(responseCode != 200) {
                System.out.println("Something went belly-up at the server. ResponseCode=" + responseCode + "\n" + val);
                return "";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return val;
    }

    /**
     * Appends with "&", which assumes the URL already carries a query string.
     */
    private String withLanguage(String params, int type_) {
        String url = params;

        // The test is a plain comparison, so negative type codes also get the language parameter.
        if(type_ < 2) {
            String language = Locale.getDefault().getLanguage().equals("el") ? "el" : "en";
            url += "&lang=" + language;
        }

        return url;
    }

    /**
     * type lets one listener tell apart replies from several GET tasks.
     */
    public interface GETListener {
        public void getListener(int type, String result);
    }

}
