/*
 * Sends scanned QR content to the remote decrypt endpoint and reports the outcome to an
 * IScannedDecrypted listener. decryptScanned builds the Retrofit service and enqueues the POST
 * asynchronously. A successful response whose body is present and parses as a JSON object is
 * passed on as re-serialized JSON. An HTTP error, a null body, a read or parse failure, or a
 * network failure passes an empty string instead, so the listener hears back once per request.
 */
package gr.peldero.passenger.retrofit;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DecryptScanned {

    private IScannedDecrypted iScannedDecrypted;

    public DecryptScanned(IScannedDecrypted iScannedDecrypted) {
        this.iScannedDecrypted = iScannedDecrypted;
    }

    public void decryptScanned(String qrContent) {
        IDecryptScanned service = ServiceGenerator.createService(IDecryptScanned.class);
        Call<ResponseBody> call = service.decryptBarcode(qrContent);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            // Parsing into a JSONObject before calling toString rejects any body
                            // that is not a JSON object, such as an array or plain text, and sends
                            // the empty string instead.
                            JSONObject jsonObject = new JSONObject(responseBody.string());
                            iScannedDecrypted.scannedDecrypted(jsonObject.toString());
                        } catch (IOException e) {
                            iScannedDecrypted.scannedDecrypted("");
                        } catch (JSONException e) {
                            iScannedDecrypted.scannedDecrypted("");
                        }
                    } else {
                        iScannedDecrypted.scannedDecrypted("");
                    }
                } else {
                    iScannedDecrypted.scannedDecrypted("");

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                iScannedDecrypted.scannedDecrypted("");
            }
        });
    }
}
