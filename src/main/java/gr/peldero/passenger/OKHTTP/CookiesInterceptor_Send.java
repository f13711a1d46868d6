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
        String thisCookie = "";
        Boolean firstIter = true;

        HashSet<String> cookies = CookieJar.getCookies();

        Iterator<String> iter = cookies.iterator();

        while (iter.hasNext()){
            thisCookie += (firstIter?"":"; ") + (String) iter.next();
            firstIter = false;
        }

        if(thisCookie.length() > 0){
            requestBuilder.addHeader("Cookie", thisCookie);
        }

        return chain.proceed(requestBuilder.build());
    }
}
