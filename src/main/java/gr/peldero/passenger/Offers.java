/*
 * Runs the rate-the-app prompt and the review offer, keeping all of their state in the default
 * SharedPreferences. addLoginCount counts logins, and hasEnoughLoginsForRate plus
 * shouldIShowRatePrompt decide whether a caller should show the prompt. showRateDialog records the
 * day it was shown and shows the dialog. Its positive button resets the count, marks the app as
 * rated, starts the offer request and opens the store page. parseOfferResponse stores the granted
 * offer under keys that the getters read, hasUserOfferID tests and deleteOffer clears.
 */
package gr.peldero.passenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import gr.peldero.passenger.Asyncs.GET;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class Offers {

    /**
     * Saves today as yyyyMMdd before the dialog opens, so the 10-day wait in shouldIShowRatePrompt
     * starts whichever button is pressed. setCancelable(false) means only the two buttons can
     * close the dialog, and the negative one does nothing else.
     */
    public static void showRateDialog(Activity activity) {

        //today
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        sharedPreferences.edit().putString("rate_prompt_shown", fmt.print(LocalDate.now())).apply();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setNegativeButton(activity.getString(R.string.dismiss), (dialogInterface, i) -> {})
                .setPositiveButton(activity.getString(R.string.rate_app_btn), (dialogInterface, i) -> {
                    // Removing login_count makes hasEnoughLoginsForRate return false until
                    // addLoginCount runs again, and the count then restarts at 1.
                    sharedPreferences.edit().remove("login_count").apply();
                    sharedPreferences.edit().putBoolean("has_rated_app", true).apply();
                    // the prompt is shown to logged-in users only: the review campaign grants them its offer
                    getTheOffer(activity);
                    // getTheOffer only starts an asynchronous request, so the store page opens
                    // without waiting for the offer answer.
                    startStore(activity);
                }).create();
        // The window attributes are set after create() and before show(), while the dialog's
        // window exists but is not yet displayed.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        View title = LayoutInflater.from(activity).inflate(R.layout.dialog_header, null);
        TextView tv = title.findViewById(R.id.tv);
        tv.setText(activity.getString(R.string.rate_app));
        dialog.setCustomTitle(title);
        dialog.setCancelable(false);
        dialog.setMessage(activity.getString(R.string.rate_app_msg));
        dialog.show();
    }

    /**
     * Becomes true when the positive button is pressed, and deleteOffer sets it back to false by
     * removing the key.
     */
    public static boolean hasUserRateApp(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("has_rated_app", false);
    }

    /**
     * Tests whether the key is present, because getOfferID returns an empty string when it is
     * missing.
     */
    public static boolean hasUserOfferID(Activity activity){
        return PreferenceManager.getDefaultSharedPreferences(activity).contains("offer_id");
    }

    /**
     * The first call stores 1 and each later call adds one, so three calls leave a count of 3.
     */
    public static void addLoginCount(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.contains("login_count")) {
            int loginCount = sharedPreferences.getInt("login_count", 0) + 1;
            sharedPreferences.edit().putInt("login_count", loginCount).apply();
        } else {
            sharedPreferences.edit().putInt("login_count", 1).apply();
        }
    }

    /**
     * True when no date is stored. If the prompt was last shown on day D, this returns false up to
     * and including D+10 and true from D+11. A stored string that does not match yyyyMMdd makes
     * parseLocalDate throw.
     */
    public static boolean shouldIShowRatePrompt(Activity activity) {
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!sharedPreferences.contains("rate_prompt_shown")) {//not shown!show it
            return true;
        } else {
            LocalDate promptShowDate = fmt.parseLocalDate(sharedPreferences.getString("rate_prompt_shown", ""));
            return LocalDate.now().isAfter(promptShowDate.plusDays(10));//should show?
        }
    }

    /**
     * A missing count, either never set or removed by the rate button, means not enough logins.
     * The count is compared against MainActivity.MIN_NUM_LOGINS_FOR_RATE, whose value is kept
     * there.
     */
    public static boolean hasEnoughLoginsForRate(Activity activity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!sharedPreferences.contains("login_count"))
            return false;
        else {
            return sharedPreferences.getInt("login_count", 0) >= MainActivity.MIN_NUM_LOGINS_FOR_RATE;//show rate only if login count is >=3
        }
    }

    public static void startStore(Activity activity) {
        //open play store
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses the web URL of the app's store page, so any app that handles that link can open it.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=gr.peldero.passenger"));
        activity.startActivity(intent);
    }

    public static void getTheOffer(Activity activity) {
        // The request reports its response through gListener, which is set before execute so the
        // result reaches parseOfferResponse.
        GET get=new GET(activity,0, R.style.spots_dialog,activity.getString(R.string.spots_offer),true,true);
        get.gListener=(type, response) -> parseOfferResponse(activity,response);
        get.execute(MainActivity.MAIN_URL + "&c=b.customers&op=grant_token_for_campaign&campaign=APPREVIEW10PCT");
    }

    /**
     * Keeps only the text from the first '{' to the last '}', so text before or after the JSON
     * object is dropped. All five token fields are read before anything is written, so a missing
     * field stores none of them. Any failure, including a response with no '{', is caught and only
     * logged.
     */
    private static void parseOfferResponse(Activity activity,String response){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        try{
            String body = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
            JSONObject json=new JSONObject(body);
            int apiStatus=json.getInt("status");
            // Any status other than 1 leaves the stored offer as it was.
            if (apiStatus==1){
                JSONObject data=json.getJSONObject("data");
                JSONObject token=data.getJSONObject("token");
                String tokenId=token.getString("token_id");
                String labelEl=token.getString("label_el");
                String labelEn=token.getString("label_en");
                String infoEl=token.getString("info_el");
                String infoEn=token.getString("info_en");
                sharedPreferences.edit().putString("offer_id", tokenId).apply();
                sharedPreferences.edit().putString("label_el", labelEl).apply();
                sharedPreferences.edit().putString("label_en", labelEn).apply();
                sharedPreferences.edit().putString("info_el", infoEl).apply();
                sharedPreferences.edit().putString("info_en", infoEn).apply();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getOfferID(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("offer_id", "");
    }

    public static String getOfferLabelEL(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("label_el", "");
    }

    public static String getOfferLabelEN(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("label_en", "");
    }

    public static String getOfferInfoEL(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("info_el", "");
    }

    public static String getOfferInfoEN(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("info_en", "");
    }

    /**
     * Removes has_rated_app along with the offer fields. It keeps login_count and
     * rate_prompt_shown, so the prompt can return once the login and date checks pass.
     */
    public static void deleteOffer(Activity activity){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        sharedPreferences.edit().remove("has_rated_app").apply();
        sharedPreferences.edit().remove("offer_id").apply();
        sharedPreferences.edit().remove("label_el").apply();
        sharedPreferences.edit().remove("label_en").apply();
        sharedPreferences.edit().remove("info_el").apply();
        sharedPreferences.edit().remove("info_en").apply();
    }

}
