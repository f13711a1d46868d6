/*
 * An OkHttp interceptor that passes each request on unchanged and hands any Set-Cookie values of
 * the response to CookieJar.
 */
package gr.peldero.passenger.OKHTTP;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashSet;

public class CookiesInterceptor_Receive implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());

        // Responses without Set-Cookie leave CookieJar untouched; duplicate header values collapse
        // into one in the set.
        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
            HashSet<String> cookies = new HashSet<>(originalResponse.headers("Set-Cookie"));
            CookieJar.setCookies(cookies);
        }

        return originalResponse;
    }
}
