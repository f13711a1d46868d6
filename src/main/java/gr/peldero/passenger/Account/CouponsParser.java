package gr.peldero.passenger.Account;

import gr.peldero.passenger.POJOS.TheCoupons;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the account's vouchers from the reply of GET c=b.customers&op=list_vouchers:
 * <pre>
 * {"status":1,"data":[{"serial":"100000000000000017","pretty":"1000 0000 0000 0000 17","amount":"10.00",
 *   "month":"05","year":"27","issued":"2026-05-01","is_used":"0"}, ...]}
 * </pre>
 * The expire date becomes "MM/yyyy" (month + "/20" + year); a voucher is usable when is_used is "0".
 */
public class CouponsParser {

    /**
     * @param json the body of list_vouchers ("" when the call failed)
     * @return the vouchers found, never null
     */
    public static ArrayList<TheCoupons> parseCoupons(String json) {
        // A body that is not JSON (such as "") or lacks a field throws; the catch then returns the
        // vouchers parsed before the error, or an empty list.
        ArrayList<TheCoupons> coupons = new ArrayList<>();
        try {
            JSONObject main = new JSONObject(json);
            if (main.getInt("status") == 1) {
                JSONArray data = main.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject voucher = data.getJSONObject(i);
                    // Only the exact string "0" means unused; "1", "" or any other value counts as
                    // used, and the usable flag passed next is its inverse.
                    int is_used = voucher.getString("is_used").equals("0") ? 0 : 1;
                    // Month "05" and year "27" give the expire date "05/2027".
                    coupons.add(new TheCoupons(
                            voucher.getString("serial"),
                            voucher.getString("pretty"),
                            voucher.getDouble("amount"),
                            voucher.getString("month") + "/20" + voucher.getString("year"),
                            voucher.getString("issued"),
                            is_used == 0 ? 1 : 0,
                            is_used,
                            0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coupons;
    }
}
