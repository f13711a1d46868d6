/*
 * An OkHttp interceptor that joins every cookie from CookieJar into a single Cookie request
 * header, then passes the request on down the chain.
 */
package gr.peldero.passenger.OKHTTP;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

public class CookiesInterceptor_Send implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        String cookieHeader = "";
        Boolean firstIter = true;

        HashSet<String> cookies = CookieJar.getCookies();

        Iterator<String> iter = cookies.iterator();

        // Cookies are joined with "; ", so a=1 and b=2 become "a=1; b=2". The order follows
        // HashSet iteration and is not fixed.
        while (iter.hasNext()){
            cookieHeader += (firstIter?"":"; ") + iter.next();
            firstIter = false;
        }

        // With no cookies the header is left off rather than sent empty.
        if(cookieHeader.length() > 0){
            requestBuilder.addHeader("Cookie", cookieHeader);
        }

        return chain.proceed(requestBuilder.build());
    }
}
