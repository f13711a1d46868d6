/*
 * Declares a form-encoded POST to DecryptBarcodeAndGetTicket that sends the scanned text as field
 * qrContent and returns the raw response body.
 */
package gr.peldero.passenger.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface IDecryptScanned {

    @FormUrlEncoded
    @POST("DecryptBarcodeAndGetTicket")
    Call<ResponseBody> decryptBarcode(@Field("qrContent") String qrContent);
}
