/*
 * Keeps the session cookies in a static in-memory set, mirrored in the default SharedPreferences
 * under the key Cookies. The static methods get their preferences through LoginScreen.context, so
 * that context must be set before any of them runs. getCookies refreshes the set from preferences
 * and returns the same shared instance each time. setCookies persists a set only while none is
 * stored yet. clearCookies removes the stored entry and empties the set.
 */
package gr.peldero.passenger.OKHTTP;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import gr.peldero.passenger.LoginScreen;
import gr.peldero.passenger.POJOS.TheUser;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public class CookieJar {

    /**
     * The set is shared by every caller, and getCookies returns this very object, so callers see
     * later changes to it.
     */
    private static HashSet<String> cookies = new HashSet<>();
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Gson gson;
    private Type type;
    private Activity activity;

    public CookieJar(Activity activity) {
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = prefs.edit();
        gson = new Gson();
        type = new TypeToken<TheUser>(){}.getType();
    }

    public static HashSet<String> getCookies() {

        Set<String> storedCookies = PreferenceManager.getDefaultSharedPreferences(LoginScreen.context).getStringSet("Cookies", null);
        if (storedCookies == null) {
            return cookies;
        } else {
            cookies.clear(); // delete the instance's set
            cookies.addAll(storedCookies); // add cookies from preferences
            return cookies;
        }
    }

    public static void setCookies(HashSet<String> commitedCookies) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoginScreen.context);
        Set<String> storedCookies = pref.getStringSet("Cookies", null);

        // Only the first set is persisted. Once preferences hold a set, later calls replace the
        // in-memory set with the stored one and ignore the argument.
        if (storedCookies == null) {
            SharedPreferences.Editor editor = pref.edit();
            HashSet<String> mCookies = new HashSet<>(commitedCookies);
            cookies.addAll(mCookies);

            int attemtps = 0;

            // try to commit 3 times until successful
            while (attemtps < 3){
                editor.putStringSet("Cookies", mCookies);
                if (editor.commit()) {
                    break;
                }else{
                    attemtps++;
                    continue;
                }
            }
        }else{
            cookies.clear();
            cookies.addAll(storedCookies);
        }
    }

    public static void clearCookies() {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoginScreen.context);
            SharedPreferences.Editor editor = pref.edit();
            int attemtps = 0;

            // try to commit 3 times until successful
            while (attemtps < 3){
                editor.remove("Cookies");
                if (editor.commit()) {
                    break;
                }else{
                    attemtps++;
                    continue;
                }
            }

            // The in-memory set is cleared even when every commit failed, so a later getCookies
            // may load the stored cookies again.
            cookies.clear();
        } catch (NullPointerException n){
            n.printStackTrace();
        }
    }
}
