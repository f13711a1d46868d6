/*
 * Runs the PayPal nonce request in the background and passes the result to the hosting WebPayment
 * activity. onCreate starts ATFetchNonce with the client token from the arguments. The task shows
 * a wait dialog, decodes the token, posts the fingerprint to the service, and then hands the
 * nonce, or null, back through onNonce on the main thread. The fragment has no view of its own and
 * removes itself once the request ends.
 */
package gr.peldero.passenger.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import dmax.dialog.SpotsDialog;

import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;
import gr.peldero.passenger.WebPayment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * PayPal payment: gets the payment nonce for the client token of rdr_prepare (acquirer paypal) from the
 * PayPal service and hands it to WebPayment.sendNonceToPeldero, which finalizes the batch.
 * The client token is Base64 of {"clientApiUrl":"<service address>","authorizationFingerprint":"<fp>"};
 * the service answers a POST of authorizationFingerprint=<fp> to <clientApiUrl>/nonce with {"nonce":"<nonce>"}.
 */
public class PaypalFragment extends Fragment {

    private static final String CLIENT_TOKEN = "clientToken";

    public static PaypalFragment newInstance(String clientToken) {
        PaypalFragment fragment = new PaypalFragment();
        Bundle args = new Bundle();
        args.putString(CLIENT_TOKEN, clientToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh creation starts the request. After recreation from saved state no second
        // request is sent.
        if (savedInstanceState == null)
            new ATFetchNonce(this).execute(getArguments().getString(CLIENT_TOKEN));
    }

    private void onNonce(String nonce) {
        Activity activity = getActivity();
        // The task may finish after the fragment was removed or the activity began finishing; in
        // that case the result is dropped.
        if (!isAdded() || activity == null || activity.isFinishing())
            return;
        // commitAllowingStateLoss lets the removal go through even if the activity's state was
        // saved while the request ran.
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        // A null or empty nonce stands for any failure in doInBackground and is shown as a
        // payment-failed dialog.
        if (nonce == null || nonce.isEmpty()) {
            Utils.showDismissDialog(activity, getString(R.string.payment_failed), getString(R.string.server_failed));
        } else {
            ((WebPayment) activity).sendNonceToPeldero(nonce);
        }
    }

    /**
     * A static nested class holds no implicit outer reference; it reaches the fragment only
     * through the explicit field.
     */
    private static class ATFetchNonce extends AsyncTask<String, Void, String> {

        private final PaypalFragment fragment;
        private AlertDialog dialog;

        ATFetchNonce(PaypalFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Activity activity = fragment.getActivity();
            if (activity != null && !activity.isFinishing()) {
                // The dialog is created only while the activity is alive. Otherwise it stays null,
                // which onPostExecute checks.
                dialog = new SpotsDialog(activity, activity.getString(R.string.spots_wait), R.style.spots_dialog);
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Bad Base64, bad JSON, a missing key or a network error all land in the catch and
                // yield null.
                String decoded = new String(Base64.decode(params[0], Base64.DEFAULT), StandardCharsets.UTF_8);
                JSONObject token = new JSONObject(decoded);
                String clientApiUrl = token.getString("clientApiUrl");
                String fingerprint = token.getString("authorizationFingerprint");

                OkHttpClient client = new OkHttpClient();
                client.setReadTimeout(Utils.CONN_READ_TIMEOUT_MSECs, TimeUnit.MILLISECONDS);
                client.setConnectTimeout(Utils.CONNECTION_TIMEOUT_MSECs, TimeUnit.MILLISECONDS);
                Request request = new Request.Builder()
                        .url(clientApiUrl + "/nonce")
                        .post(new FormEncodingBuilder().add("authorizationFingerprint", fingerprint).build())
                        .build();
                Response response = client.newCall(request).execute();
                // The body is read before the status check so that a failed response can be logged
                // with its text.
                String body = response.body().string();
                // Any status other than 200 counts as failure.
                if (response.code() != 200) {
                    System.out.println("Something went belly-up at the server. ResponseCode=" + response.code() + "\n" + body);
                    return null;
                }
                return new JSONObject(body).getString("nonce");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String nonce) {
            super.onPostExecute(nonce);
            try {
                // Dismissing can throw if the window is already gone; the throw is caught so that
                // onNonce still runs.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs on the main thread, so onNonce can use the fragment manager and show dialogs.
            fragment.onNonce(nonce);
        }
    }
}
