/*
 * Shows the user's promotions in a vertical RecyclerView backed by PromosAdapter, and shows an
 * empty-state text when the adapter has no items.
 */
package gr.peldero.passenger.Account;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Adapters.PromosAdapter;
import gr.peldero.passenger.R;

/**
 * The back arrow in the toolbar is handled in onOptionsItemSelected.
 */
public class Promos extends AppCompatActivity {
    public static String label_el, label_en, info_el, info_en, offer_id;

    RecyclerView rv;
    Toolbar toolbar;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promos);

        toolbar = findViewById(R.id.toolbar);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(R.string.my_promos);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rv = findViewById(R.id.rv_promos);
        // The adapter is built from this activity alone; its items come from inside PromosAdapter.
        PromosAdapter pa = new PromosAdapter(this);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setAdapter(pa);

        // Counted once, right after the adapter is attached, so the empty-state text shows the
        // adapter's contents at creation time.
        int promo_count = pa.getItemCount();
        TextView no_promos = findViewById(R.id.no_promos);
        // Zero items shows the text; any other count hides it and leaves the list alone.
        no_promos.setVisibility( promo_count == 0 ? View.VISIBLE : View.GONE);
    }




    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }



}
