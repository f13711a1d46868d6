/*
 * Parses the raw texts of the login, showDetails and list_points replies into JSON once, in the
 * constructor, and answers every later query from those objects. Every read uses opt methods with
 * defaults, so a missing or unreadable reply yields false, zero or empty values instead of an
 * exception. getUser merges details and points into one TheUser and keeps only usable offers.
 */
package gr.peldero.passenger.Account;

import android.app.Activity;

import gr.peldero.passenger.POJOS.ThePromos;
import gr.peldero.passenger.POJOS.TheUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the logged-in user from the three replies that ATUserLogin collects.
 *
 * login (c=b.access, op=login):
 *   {"status":1,"messageCODE":"msg_login_ok"}
 *   {"status":0,"messageCODE":"error_wrong_credentials"}
 *   {"status":0,"errorCODE":"ERR_42"}                       (app version too old)
 *
 * showDetails (c=b.customers, op=showDetails):
 *   {"status":1,"data":{"id":7,"onoma":"..","epwnymo":"..","patrwnymo":"..","adt":"..","email":"..",
 *    "kinhto":"..","sta8ero":"..","stat":"<station code>","wants_newsletter":1,
 *    "ht_card_id":"<loyalty card id or empty>","ht_card_valid_until":"yyyy-MM-dd or empty",
 *    "tokens":[{"token_id":"..","campaign":"..","label_el":"..","label_en":"..","info_el":"..",
 *               "info_en":"..","value":5.0,"valid_until":"MMM dd yyyy hh:mmaa","is_usable":1}]}}
 *
 * list_points (c=b.customers, op=list_points):
 *   {"status":1,"data":{"valid_points":120,"total_points":150}}
 */
public class ParseLogin {

    private JSONObject login;
    private JSONObject details;
    private JSONObject points;

    public ParseLogin(Activity act, String showDetailsJson, String listPointsJson, String loginJson) {
        login = toJson(loginJson);
        details = toJson(showDetailsJson);
        points = toJson(listPointsJson);
    }

    /**
     * Drops any text before the first brace, so x{"status":1} parses as {"status":1}; a null
     * string or one with no brace throws inside the try and gives an empty object.
     */
    private static JSONObject toJson(String s) {
        try {
            return new JSONObject(s.substring(s.indexOf('{')));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public boolean isLoginSuccessfull() {
        // A missing status counts as 0, so an empty or unparsed reply is never a success.
        return login.optInt("status", 0) == 1;
    }

    public boolean isAppToDate() {
        // Only status 0 together with errorCODE ERR_42 returns false; a missing status defaults to
        // -1, so an empty reply counts as up to date and LoginDialog shows the wrong-credentials
        // message for it.
        return !(login.optInt("status", -1) == 0 && "ERR_42".equals(login.optString("errorCODE")));
    }

    public TheUser getUser() {
        JSONObject d = details.optJSONObject("data");
        // Missing data objects become empty ones, so every field below falls back to its default.
        if (d == null) d = new JSONObject();
        JSONObject p = points.optJSONObject("data");
        if (p == null) p = new JSONObject();

        String memberId = d.optString("ht_card_id", "");
        // optString turns a JSON null into the text null, which is mapped back to an empty string
        // here and for the valid-until date.
        if (memberId.equals("null")) memberId = "";
        String memberValidUntil = d.optString("ht_card_valid_until", "");
        if (memberValidUntil.equals("null")) memberValidUntil = "";

        ArrayList<ThePromos> promos = new ArrayList<>();
        JSONArray tokens = d.optJSONArray("tokens");
        if (tokens != null) {
            for (int i = 0; i < tokens.length(); i++) {
                JSONObject t = tokens.optJSONObject(i);
                // an offer already used comes back with is_usable 0: only usable offers are kept
                if (t == null || t.optInt("is_usable", 0) != 1) continue;
                // Every offer added here has is_usable 1, since the others were skipped above.
                promos.add(new ThePromos(
                        t.optString("token_id"),
                        t.optString("campaign"),
                        t.optString("label_el"),
                        t.optString("label_en"),
                        t.optString("info_el"),
                        t.optString("info_en"),
                        t.optDouble("value", 0),
                        t.optString("valid_until"),
                        t.optInt("is_usable", 0)));
            }
        }

        // The two empty strings fill constructor slots that these replies do not supply.
        return new TheUser(
                d.optInt("id", 0),
                d.optString("onoma"),
                d.optString("epwnymo"),
                d.optString("kinhto"),
                d.optString("email"),
                p.optInt("total_points", 0),
                p.optInt("valid_points", 0),
                d.optInt("wants_newsletter", 0),
                d.optString("patrwnymo"),
                d.optString("adt"),
                d.optString("sta8ero"),
                d.optString("stat"),
                memberId,
                memberValidUntil,
                "",
                "",
                promos);
    }
}
