/*
 * Logs a user in by POSTing form-encoded commands to the server on a background thread, and hands
 * the reply bodies to a listener on the main thread. When login_only is false, two more requests
 * follow the login, one for customer details and one for points. onPreExecute may show a wait
 * dialog, doInBackground fills the responses list in order, and onPostExecute records a login
 * count, dismisses the dialog and calls loginListener. Each request builds its own OkHttp client
 * with the project's cookie send and receive interceptors.
 */
package gr.peldero.passenger.Asyncs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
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
import gr.peldero.passenger.Offers;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class ATUserLogin extends AsyncTask<String, Void, String> {

    /**
     * Must be set before the task finishes, because onPostExecute calls it without a null check.
     */
    public LoginListener loginListener;

    private Context context;
    /**
     * Holds the login reply at index 0, then details at 1 and points at 2 when login_only is
     * false. An entry is null when its request got a non-200 code or failed before the body was
     * read.
     */
    private ArrayList<String> responses;
    private boolean login_only;
    private boolean show_dialog;
    private AlertDialog dialog;

    public ATUserLogin(Context context, boolean login_only, boolean show_dialog) {
        this.context = context;
        responses = new ArrayList<>();
        this.login_only = login_only;
        this.show_dialog = show_dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The context is cast to Activity here and in onPostExecute, so passing a non-Activity
        // Context throws ClassCastException. No dialog is created while the activity is finishing.
        if(show_dialog && ! ((Activity) context).isFinishing()) {
            // The only difference between the two modes is the text: a plain wait message for
            // login only, a logging-in message otherwise.
            if(login_only)
                dialog = new SpotsDialog(context, context.getString(R.string.spots_wait), R.style.spots_dialog);
            else
                dialog = new SpotsDialog(context, context.getString(R.string.spots_logging), R.style.spots_dialog);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        // strings[0] is the username and strings[1] the password. Uri.encode keeps characters such
        // as & or = from splitting the form fields, so "a&b" is sent as "a%26b".
        responses.add(postData("&c=b.access&op=login&username="+Uri.encode(strings[0])+"&password="+Uri.encode(strings[1])));
        // The follow-up calls run whenever login_only is false, whatever the login reply
        // contained.
        if(responses != null && !login_only) {
            responses.add(postData("&c=b.customers&op=showDetails"));
            responses.add(postData("&c=b.customers&op=list_points"));
        }
        // The return value is unused, and results reach the listener through the responses field.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Runs on every completion, before the dialog is dismissed, whether or not the login reply
        // is null.
        Offers.addLoginCount((Activity)context);
        // dialog stays null when show_dialog was false or the activity was finishing at start.
        // These checks avoid dismissing a missing dialog or one whose activity is finishing.
        if(show_dialog && dialog != null && dialog.isShowing() && !((Activity) context).isFinishing()) dialog.dismiss();
        loginListener.getLoginResponses(responses);
    }

    /**
     * Returns the whole body as a string, or "" for an empty body, and null on a non-200 code. If
     * an exception is thrown, it returns whatever val held at that point, which is null if the
     * body was never read.
     */
    private static String postData(String params) {
        Scanner inStream; String val = null;

        byte[] postData = params.getBytes(StandardCharsets.UTF_8);

        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout (Utils.CONN_READ_TIMEOUT_MSECs, TimeUnit.MILLISECONDS);
        client.setConnectTimeout (Utils.CONNECTION_TIMEOUT_MSECs, TimeUnit.MILLISECONDS);
        client.interceptors().add(new CookiesInterceptor_Send());
        client.interceptors().add(new CookiesInterceptor_Receive());

        int responseCode;

        try {
            // Only a Greek locale keeps its code, and every other language is sent as "en".
            String language = Locale.getDefault().getLanguage().equals("el") ? "el" : "en";

            // Only the language goes into the URL, and the command parameters travel in the POST
            // body.
            URL url = new URL(MainActivity.MAIN_URL+"&lang="+language);

            com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), postData))
                    .build();

            com.squareup.okhttp.Response response = client.newCall(request).execute();
            // The "\A" delimiter matches only the start of input, so next() returns the entire
            // stream as one token.
            inStream = new Scanner(response.body().byteStream(), "UTF-8").useDelimiter("\\A");
            val = inStream.hasNext() ? inStream.next() : "";
            responseCode = response.code();

            // The body is read before the code is checked, and a non-200 reply discards it.
            if (responseCode != 200) {
                return null;
            }
        }
        catch (Exception e) {
            System.err.println("HttpFetcher.postData() caught " + e.getClass().getName());
        }
        return val;
    }

    /**
     * A GET counterpart of postData with the same timeouts and interceptors. It returns the body,
     * null on a non-200 code, or null if an exception struck before the body was read.
     */
    private String fetchWithOKHTTP(String url) {
        String val = null;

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
            if (responseCode != 200) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;
    }

    /**
     * The callback receives the responses list described on the field, in request order.
     */
    public interface LoginListener {
        public void getLoginResponses(ArrayList<String> responses);
    }

}
