/*
 * Posts a single form-encoded request to the main server URL in the background, can show a
 * progress dialog meanwhile, and delivers the reply with the caller's type code to iPostTicket.
 * doInBackground appends the device language to the request string and hands it to postData, which
 * creates a new OkHttp client carrying both cookie interceptors on every call. When
 * shouldCheckVersion is true, a reply that Utils.versionCheck rejects leads to an update dialog
 * and never reaches the listener.
 */
package gr.peldero.passenger.Asyncs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import dmax.dialog.SpotsDialog;

import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.OKHTTP.CookiesInterceptor_Receive;
import gr.peldero.passenger.OKHTTP.CookiesInterceptor_Send;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class ATPost extends AsyncTask<String, Void, String> {

    /**
     * The caller sets this before the task ends; onPostExecute invokes it directly whenever the
     * reply is delivered.
     */
    public IPostTicket iPostTicket;
    private final boolean shouldCheckVersion;
    private final boolean show_dialog;
    private AlertDialog dialog;
    private String result = "";
    /**
     * A weak reference, so the activity can be collected even while the task is still pending.
     */
    private final WeakReference<Activity> activity;
    /**
     * Passed back untouched to postTicket, letting a single listener tell apart the requests it
     * started.
     */
    private final int type;
    private final String message;
    private final int theme;

    public ATPost(Activity activity, int type, int theme, String message, boolean shouldCheckVersion, boolean show_dialog) {
        this.activity = new WeakReference<>(activity);
        this.type = type;
        this.theme = theme;
        this.shouldCheckVersion = shouldCheckVersion;
        this.show_dialog = show_dialog;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is skipped, and the field left null, when show_dialog is false or the
        // activity is finishing.
        if (show_dialog && !activity.get().isFinishing()) {
            dialog = new SpotsDialog(activity.get(), message, theme);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(String... param) {
        String lang;
        if (!Locale.getDefault().getLanguage().equals("el"))
            lang = "en";
        else
            lang = "el";
        try {
            // postData places "&lang=" in the body, and the URL also carries the language. A
            // thrown exception triggers one more attempt without the suffix. If that fails too,
            // result becomes the cause's text if it has one, otherwise it keeps what it held
            // before.
            result = postData(param[0] + "&lang=" + lang);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                result = postData(param[0]);
            } catch (Exception e1) {
                e1.printStackTrace();
                if (e1.getCause() != null)
                    result = e1.getCause().toString();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            if (show_dialog && !activity.get().isFinishing())
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (shouldCheckVersion) {
            if (Utils.versionCheck(result)) {
                iPostTicket.postTicket(type, result);
            } else {
                Utils.showUpdateDialog(activity.get(), activity.get().getString(R.string.app_name), activity.get().getString(R.string.server_connection_error));
            }
        } else {
            // With no version check, the listener receives the reply as is, null included.
            iPostTicket.postTicket(type, result);
        }
    }

    /**
     * Yields the full body only for status 200. Any other status gives null, as does a request
     * that throws before the body is read, because the catch merely logs the exception class.
     */
    private static String postData(String param) {
        String lang;
        String result = null;
        byte[] postData = param.getBytes(StandardCharsets.UTF_8);
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(Utils.CONN_READ_TIMEOUT_MSECs, TimeUnit.MILLISECONDS);
        okHttpClient.setConnectTimeout(Utils.CONNECTION_TIMEOUT_MSECs, TimeUnit.MILLISECONDS);

        // The send interceptor is added first, so it precedes the receive interceptor on each
        // freshly built client.
        okHttpClient.interceptors().add(new CookiesInterceptor_Send());
        okHttpClient.interceptors().add(new CookiesInterceptor_Receive());

        try {
            if (!Locale.getDefault().getLanguage().equals("el"))
                lang = "en";
            else
                lang = "el";
            URL url = new URL(MainActivity.MAIN_URL + "&lang=" + lang);
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), postData))
                    .build();

            Response response = okHttpClient.newCall(request).execute();
            // "\\A" makes the scanner return the whole body as one token
            Scanner s = (new Scanner(response.body().byteStream(), "UTF-8")).useDelimiter("\\A");
            if (s.hasNext()) {
                result = s.next();
            } else {
                result = "";
            }

            System.out.println("Reply:\n" + result);
            int code = response.code();
            if (code != 200) {
                System.out.println("Something went belly-up at the server. ResponseCode=" + code + "\n" + result);
                return null;
            }
        } catch (Exception e) {
            System.err.println("HttpFetcher.postData() caught " + e.getClass().getName());
        }
        return result;
    }

    public interface IPostTicket {
        void postTicket(int type, String result);
    }

}
