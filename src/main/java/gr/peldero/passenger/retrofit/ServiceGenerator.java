/*
 * Builds one shared Retrofit instance when the class loads. Its OkHttp client takes connect and
 * read timeouts from Utils. The base URL comes from the passenger.qr.url system property, with a
 * built-in default. createService returns service interface implementations backed by that
 * instance.
 */
package gr.peldero.passenger.retrofit;

import gr.peldero.passenger.Utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

class ServiceGenerator {

    private final static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(Utils.CONNECTION_TIMEOUT_MSECs, TimeUnit.MILLISECONDS)
            .readTimeout(Utils.CONN_READ_TIMEOUT_MSECs, TimeUnit.MILLISECONDS)
            .build();

    private final static Retrofit.Builder builder = new Retrofit.Builder().baseUrl(System.getProperty("passenger.qr.url", "https://qr.rail-operator.example:16000/")).client(okHttpClient);

    private final static Retrofit retrofit = builder.build();

    static <S> S createService(
            Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }
}
