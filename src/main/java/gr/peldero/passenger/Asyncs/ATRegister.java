/*
 * Registers a new customer or updates an existing customer's details by POSTing form fields, then
 * reads the JSON status in the reply. A type of 0 selects registration, with twelve positional
 * values; any other type selects the update, with eleven. onPostExecute parses the status into
 * regSuccess and regErrorMessage and closes the progress dialog. It then shows a result dialog for
 * registrations only, and finally hands the raw reply to registerCallback.
 */
package gr.peldero.passenger.Asyncs;

import android.app.Activity;
import android.app.AlertDialog;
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
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ATRegister extends AsyncTask<String, Void, String> {

    /**
     * Must be set before the task finishes. It receives the raw reply, which is null on a non-200
     * status or a failed request.
     */
    public RegisterCallback registerCallback;
    /**
     * dismissDialog writes these before showDialog reads them, so the result dialog reflects this
     * reply.
     */
    private boolean regSuccess = false;
    private String regErrorMessage = "";
    private long start;
    private int type;
    private boolean show_dialog;

    private AlertDialog dialog;
    private Activity activity;

    public ATRegister(Activity activity, int type, boolean show_dialog) {
        this.activity = activity;
        this.type = type;
        this.show_dialog = show_dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        start = System.currentTimeMillis();
        if (!activity.isFinishing() && show_dialog) {
            dialog = new SpotsDialog(activity, activity.getString(R.string.spots_send_registration), R.style.spots_dialog);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(String... param) {
        String lang;
        String reqParams;
        for (int i = 0; i < param.length; i++)
            param[i] = Uri.encode(param[i]); // form values: a '+', '&' or '%' typed in them must reach the server as typed
        // Registration reads param[0] to param[11], but not in field order. patrwnymo and adt come
        // from 7 and 8, email and kinhto from 2 and 3, and typos from 6. sta8ero, stat and
        // wants_newsletter come from 9, 10 and 11, and accepts_legal is always sent as 1.
        if (type == 0) {
            reqParams = "&c=b.customers&op=register&onoma=" + param[0]
                    + "&epwnymo=" + param[1]
                    + "&patrwnymo=" + param[7]
                    + "&adt=" + param[8]
                    + "&email=" + param[2]
                    + "&kinhto=" + param[3]
                    + "&typos=" + param[6]
                    + "&sta8ero=" + param[9]
                    + "&stat=" + param[10]
                    + "&password1=" + param[4]
                    + "&password2=" + param[5]
                    + "&wants_newsletter=" + param[11]
                    + "&accepts_legal=" + "1";
        } else {
            // The update reads param[0] to param[10] in the order of the fields shown and sends no
            // email or typos.
            reqParams = "&c=b.customers&op=update_details&onoma=" + param[0]
                    + "&epwnymo=" + param[1]
                    + "&patrwnymo=" + param[2]
                    + "&adt=" + param[3]
                    + "&kinhto=" + param[4]
                    + "&sta8ero=" + param[5]
                    + "&stat=" + param[6]
                    + "&wants_newsletter=" + param[7]
                    + "&old_password=" + param[8]
                    + "&password1=" + param[9]
                    + "&password2=" + param[10];
        }

        if (!Locale.getDefault().getLanguage().equals("el"))
            lang = "en";
        else
            lang = "el";

        // The language goes into the body here and into the URL again inside postData.
        reqParams = reqParams + "&lang=" + lang;
        return postData(reqParams);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The dialog work runs first, so for a registration the result dialog is already showing
        // when the callback gets the reply.
        dismissDialog(result);
        registerCallback.getRegisterResponse(result);
    }

    /**
     * On success the message is registration_message. A failure with no messageCODE parsed shows
     * registration_failed. A failure with any messageCODE, whatever its value, shows
     * email_already_used. The dismiss button finishes the activity only after a success.
     */
    private void showDialog() {
        String message;
        if (regSuccess)
            message = activity.getString(R.string.registration_message);
        else {
            if (regErrorMessage.isEmpty())
                message = activity.getString(R.string.registration_failed);
            else
                message = activity.getString(R.string.email_already_used);
        }
        AlertDialog alertDialog = new AlertDialog.Builder(activity).
                setNeutralButton(activity.getString(R.string.dismiss), (dialog, which) -> {
                    dialog.dismiss();
                    if (regSuccess)
                        activity.finish();
                }).create();
        alertDialog.setTitle("");
        alertDialog.setMessage(message);
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        alertDialog.show();
    }

    private void dismissDialog(String result) {
        try {
            // Parsing starts at the first '{', so leading text is skipped: "ok{"status":1}" is
            // read from index 2. A null reply, or one without '{', throws here because indexOf
            // gives -1 and substring(-1) fails. That leaves regSuccess false and regErrorMessage
            // empty, so the generic failure text is shown.
            JSONObject regRespo = new JSONObject(result.substring(result.indexOf('{')));
            regSuccess = regRespo.getInt("status") == 1;
            // getString throws when messageCODE is absent. The catch below handles that too, and
            // the message stays empty.
            if (!regSuccess)
                regErrorMessage = regRespo.getString("messageCODE");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!activity.isFinishing() && show_dialog)
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        // Only registrations get a result dialog; updates rely on the callback alone.
        if (type == 0)
            showDialog();
    }

    /**
     * Public and static. It returns the whole body for status 200, and null for other statuses or
     * when the request throws before the body is read.
     */
    public static String postData(String param) {
        String lang;
        String result = null;
        byte[] postData = null;
        try {
            postData = param.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(Utils.CONN_READ_TIMEOUT_MSECs, TimeUnit.MILLISECONDS);
        okHttpClient.setConnectTimeout(Utils.CONNECTION_TIMEOUT_MSECs, TimeUnit.MILLISECONDS);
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

    public interface RegisterCallback {
        void getRegisterResponse(String response);
    }

}
