/*
 * Loads the bank's payment page for a ticket batch in a WebView and watches every navigation for
 * the backend's return address. The first time that address appears, loading stops, the returned
 * flag is set and rdr_finalize is sent for the batch. Its reply swaps the WebView for the ticket
 * form filled by PaymentUtils. From then on, back and up lead to the main screen instead of the
 * bank page.
 */
package gr.peldero.passenger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Asyncs.ATFinalize;
import gr.peldero.passenger.POJOS.TheTickets;

import java.util.ArrayList;

/**
 * Card (Alpha Bank) and Masterpass payment: shows the bank's page (rdr_prepare's redirect_to) and, when that
 * page sends the browser back to the operator's backend, finalizes the batch and shows the bought tickets.
 */
public class AlphaBankCredit extends AppCompatActivity {

    private WebView webView;
    private ScrollView form_view;
    private Button main_screen;
    private DatabaseNew db_new;
    private PaymentUtils pUtils;
    private String batch_id;
    /**
     * Set by the first match in checkReturn and never cleared, so finalization runs once, however
     * many callbacks see the return address.
     */
    private boolean returned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alpha_bank_credit);

        ArrayList<TheTickets> tickets_new = getIntent().getParcelableArrayListExtra("tickets_new");
        // Only the first ticket is read: its reservation server id names the batch, and its
        // redirect URL is the page loaded below.
        batch_id = tickets_new.get(0).getReservation_server_id();

        db_new = new DatabaseNew(getApplicationContext());
        form_view = findViewById(R.id.show_ticket_form);
        RecyclerView show_form_rv = findViewById(R.id.show_form_rv);
        pUtils = new PaymentUtils(this, show_form_rv);

        main_screen = findViewById(R.id.main_screen);
        main_screen.setOnClickListener(v -> {
            Intent intent = new Intent(AlphaBankCredit.this, MainActivity.class);
            // The flags clear the task, so the payment screens cannot be reached again with back.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        //toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.ticket_buying);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.alpha_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer WebView versions call this overload and older ones the String one; both
                // route to checkReturn, and true keeps the WebView from loading the return address
                // itself.
                return checkReturn(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return checkReturn(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Also checked here to catch a return that starts loading without passing through
                // shouldOverrideUrlLoading, such as a redirect from the server.
                if (!checkReturn(view, url))
                    super.onPageStarted(view, url, favicon);
            }
        });
        webView.loadUrl(tickets_new.get(0).getRedirectURL());
    }

    /**
     * The bank's page sends the browser back to the operator's backend (the address of MainActivity.MAIN_URL)
     * when the payment is done or cancelled; the backend alone says whether the batch was paid.
     * @return true if the url is that return address
     */
    private boolean checkReturn(WebView view, String url) {
        // A prefix match, so any path or query after the return address still counts.
        if (url == null || !url.startsWith(getReturnAddress()))
            return false;
        view.stopLoading();
        if (!returned) {
            returned = true;
            finalizePayment();
        }
        return true;
    }

    private String getReturnAddress() {
        String main_url = MainActivity.MAIN_URL;
        // Cuts the query off MAIN_URL: with base?c=x this returns base, and without a question
        // mark the whole address is used.
        int query = main_url.indexOf('?');
        return query < 0 ? main_url : main_url.substring(0, query);
    }

    private void finalizePayment() {
        String data = "&c=b.wt_issuer&op=rdr_finalize&batch_id=" + batch_id;
        ATFinalize finalize = new ATFinalize(AlphaBankCredit.this, 0, R.style.spots_dialog,
                getString(R.string.spots_wait), true, true);
        finalize.iFinalizeTicket = (requestCode, response) -> {
            webView.setVisibility(View.GONE);
            form_view.setVisibility(View.VISIBLE);
            // Up is hidden once the form is showing, since back now leaves through main_screen.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            try {
                if (response != null) // no reply: the start-up recovery finalizes the batch later
                    db_new.finalizeTickets(batch_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when the reply is null or the local update threw, so PaymentUtils always
            // decides what the form shows.
            pUtils.parseFinalizeResponse(response, main_screen);
        };
        finalize.execute(data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it follows the same returned rule.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (returned) {
            // After the return the bank page is gone, so back acts as the main screen button.
            main_screen.performClick();
        } else {
            super.onBackPressed();
        }
    }
}
