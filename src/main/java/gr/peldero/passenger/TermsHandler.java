package gr.peldero.passenger;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.enums.ConsentType;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Notices of the operator and its legal documents (terms of carriage, privacy policy).
 *
 * Calls (GET through Asyncs.GET, on MainActivity.MAIN_URL):
 * <ul>
 * <li>{@code &c=m.data&op=get_notices&notice_lang=el} (checkGreekVersions) and
 * {@code &c=m.data&op=get_notices&notice_lang=en} (checkENVersions), without a progress dialog. Reads
 * {@code {"status":1,"data":{"notice":"<html or empty>","member_notice":"<html or empty>"}}} into
 * Utils.noticeGr / Utils.noticeMemberGr, or Utils.noticeEn / Utils.noticeMemberEn, then calls back.</li>
 * <li>{@code &c=m.data&op=get_legal&type=terms} and {@code &c=m.data&op=get_legal&type=privacy}: once per
 * handler, without a dialog, from the first checkGreekVersions / checkENVersions; and with a dialog from
 * getTermsORPrivacy(type), which then opens the document. Reads
 * {@code {"status":1,"data":{"version":"3","pdf":"<absolute URL of the PDF>"}}}; the PDF address and the
 * version are kept in the default shared preferences ({@code terms_pdf}, {@code terms_version},
 * {@code privacy_pdf}, {@code privacy_version}).</li>
 * </ul>
 * getRDR() gives the accepted versions for the payment calls:
 * {@code &accepted_terms_version=<v>&accepted_privacy_version=<v>}, or "" while either is unknown.
 */
public class TermsHandler {

    private static final int GET_TYPE = 2; // no &lang= added by GET

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * The flag belongs to each instance, so a new TermsHandler fetches both legal versions again.
     */
    private boolean legalChecked;

    public interface IRetrieveNotice {
        void onNoticeRetrieved();
    }

    public TermsHandler(Activity activity) {
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Fetches the Greek notices into Utils.noticeGr and Utils.noticeMemberGr, then calls back.
     */
    public void checkGreekVersions(IRetrieveNotice iRetrieveNotice) {
        // The notice call and the legal calls run independently. The callback follows the notice
        // answer only, not the versions.
        checkNotices("el", iRetrieveNotice);
        checkLegalVersions();
    }

    /**
     * Fetches the English notices into Utils.noticeEn and Utils.noticeMemberEn, then calls back.
     */
    public void checkENVersions(IRetrieveNotice iRetrieveNotice) {
        checkNotices("en", iRetrieveNotice);
        checkLegalVersions();
    }

    private void checkNotices(String lang, IRetrieveNotice iRetrieveNotice) {
        GET get = new GET(activity, GET_TYPE, R.style.spots_dialog, "", false, false);
        // The callback always runs, even on bad JSON or a missing data object, so the caller is
        // never left waiting. On such an error the Utils fields keep their previous values.
        get.gListener = (type, result) -> {
            try {
                JSONObject data = new JSONObject(result).getJSONObject("data");
                // Missing keys become "", so an answer without notices clears any notice stored
                // earlier.
                String notice = data.optString("notice", "");
                String memberNotice = data.optString("member_notice", "");
                if (lang.equals("el")) {
                    Utils.noticeGr = notice;
                    Utils.noticeMemberGr = memberNotice;
                } else {
                    Utils.noticeEn = notice;
                    Utils.noticeMemberEn = memberNotice;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (iRetrieveNotice != null)
                iRetrieveNotice.onNoticeRetrieved();
        };
        get.execute(MainActivity.MAIN_URL + "&c=m.data&op=get_notices&notice_lang=" + lang);
    }

    private void checkLegalVersions() {
        if (legalChecked)
            return;
        // Set before the requests go out, so a failed fetch is not retried by this instance.
        legalChecked = true;
        fetchLegal(ConsentType.TERMS.getType(), false);
        fetchLegal(ConsentType.PRIVACY.getType(), false);
    }

    /**
     * Fetches the document (ConsentType TERMS or PRIVACY) from the server, keeps it and opens the PDF.
     * Falls back to the document addresses in Utils when the server gives none.
     */
    public void getTermsORPrivacy(int consentType) {
        // open set to true opens the document once the answer arrives, whether or not the request
        // succeeded.
        fetchLegal(consentType, true);
    }

    /**
     * The stored address of the document (ConsentType TERMS or PRIVACY) in the given format, or "".
     * Only PDF addresses are kept.
     */
    public String getTermsORPrivacy(int consentType, int format) {
        // Every other format gives "".
        if (format != ConsentType.PDF.getType())
            return "";
        // Stays "" until a get_legal answer with a non-empty pdf has been stored.
        return prefs.getString(keyOf(consentType) + "_pdf", "");
    }

    /**
     * Suffix for the payment calls: the accepted versions of the terms and the privacy policy, or "".
     */
    public String getRDR() {
        String terms = prefs.getString(keyOf(ConsentType.TERMS.getType()) + "_version", "");
        String privacy = prefs.getString(keyOf(ConsentType.PRIVACY.getType()) + "_version", "");
        // Both versions are required, so the suffix is never sent with only one of them.
        if (terms.isEmpty() || privacy.isEmpty())
            return "";
        return "&accepted_terms_version=" + terms + "&accepted_privacy_version=" + privacy;
    }

    private void fetchLegal(int consentType, boolean open) {
        GET get = new GET(activity, GET_TYPE, R.style.spots_dialog, activity.getString(R.string.spots_wait), false, open);
        get.gListener = (type, result) -> {
            String pdf = "";
            try {
                JSONObject data = new JSONObject(result).getJSONObject("data");
                pdf = data.optString("pdf", "");
                String version = data.optString("version", "");
                SharedPreferences.Editor editor = prefs.edit();
                // Empty values leave the stored ones in place, so a partial answer never erases a
                // known address or version.
                if (!pdf.isEmpty())
                    editor.putString(keyOf(consentType) + "_pdf", pdf);
                if (!version.isEmpty())
                    editor.putString(keyOf(consentType) + "_version", version);
                // apply updates the in-memory prefs at once and writes to disk later, so getRDR
                // sees the new versions immediately.
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (open) {
                // With no address from the server or the JSON, the fixed address for the locale is
                // opened instead.
                if (pdf.isEmpty())
                    pdf = fallbackUrl(consentType);
                Utils.openPdf(true, activity, pdf);
            }
        };
        get.execute(MainActivity.MAIN_URL + "&c=m.data&op=get_legal&type=" + keyOf(consentType));
    }

    /**
     * Every type other than TERMS maps to "privacy".
     */
    private static String keyOf(int consentType) {
        return consentType == ConsentType.TERMS.getType() ? "terms" : "privacy";
    }

    private static String fallbackUrl(int consentType) {
        // Every non-Greek locale gets the English document.
        boolean greek = Locale.getDefault().getLanguage().equals("el");
        if (consentType == ConsentType.TERMS.getType())
            return greek ? Utils.TERMS_GREEK_URL : Utils.TERMS_ENGLISH_URL;
        return greek ? Utils.PRIVACY_GREEK_URL : Utils.PRIVACY_ENGLISH_URL;
    }
}
