package gr.peldero.passenger;

import android.app.Activity;
import android.os.Bundle;

import java.util.Locale;

/**
 * Shows the registration terms (RegisterUser's terms link): opens the terms PDF of the user's
 * language in a PDF viewer, or the browser, and closes.
 */
public class ShowRegistrationTerms extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String termsUrl = Locale.getDefault().getLanguage().equals("el")
                ? Utils.TERMS_GREEK_URL : Utils.TERMS_ENGLISH_URL;
        Utils.openPdf(true, this, termsUrl);
        // Finishes at once, so the activity never shows a screen of its own, and back returns to
        // the caller.
        finish();
    }
}
