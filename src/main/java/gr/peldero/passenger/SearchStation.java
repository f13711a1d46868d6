/*
 * Lets the user pick a station from a searchable list and returns the choice to the caller. The
 * intent's "type" chooses the title and the source. Type 1 lists every active node from the
 * database, type 2 lists MainActivity's static subDepNodes, and any other value gives an empty
 * list. Labels in the device language are sorted without regard to accents and filtered as the
 * user types. The tapped row is sent back with its short name and database node ID, using type as
 * the result code.
 */
package gr.peldero.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import gr.peldero.passenger.Adapters.SearchAdapter;
import gr.peldero.passenger.POJOS.TheNodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class SearchStation extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    Toolbar toolbar;
    TextView toolbarTitle;
    String[] stations;
    EditText inputSearch;
    private ListView lv;
    DatabaseNew db;
    SearchAdapter adapter;
    /**
     * Request kind from the intent, -1 when absent; it is also returned as the result code.
     */
    int type;


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_station);
        db = new DatabaseNew(this);
        type = getIntent().getIntExtra("type",-1);

        // Toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        // Any type other than 1 or 2 keeps the layout's default title.
        if (type == 1)
        {
            toolbarTitle.setText(getString(R.string.depart_station));
        }
        else if (type == 2)
        {
            toolbarTitle.setText(getString(R.string.destination_station));
        }
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        ArrayList<TheNodes> nodes;
        int nodeCount;
        switch (type)
        {
            case 1: // List of Active Nodes
                nodes = db.getAllActiveNodes();
                break;
            case 2: // List of DepartNodes Of Selected Destination Node
                // A static list filled outside this screen; a null value is treated as empty
                // below.
                nodes = MainActivity.subDepNodes;
                break;
            default:
                nodes = new ArrayList<>();
                break;
        }


        // Station labels in the current language
        nodeCount = nodes != null ? nodes.size() : 0;
        stations = new String[nodeCount];
        ArrayList<String> labels = new ArrayList<>();
        for (int i=0;i<nodeCount;i++)
        {
            if (Locale.getDefault().getLanguage().equals("el"))
            {
                stations[i] = nodes.get(i).getLabel_el();
                labels.add(nodes.get(i).getLabel_el());
            }else
            {
                stations[i] = nodes.get(i).getLabel_en();
                labels.add(nodes.get(i).getLabel_en());
            }
        }

        //Initiate ListView and EditText
        lv = findViewById(R.id.list_view);
        inputSearch = findViewById(R.id.inputSearch);

        //Sort alphabetically the station list, ignoring Greek accents
        Collections.sort(labels, (t1, t2) -> {
            t1 = t1.replace("\u0386", "\u0391").replace("\u0388", "\u0395").replace("\u0389","\u0397").replace("\u038A","\u0399").replace("\u038C","\u039F").replace("\u038E","\u03A5").replace("\u038F","\u03A9").replace("\u03AC","\u03B1").replace("\u03AD","\u03B5").replace("\u03AE","\u03B7").replace("\u03AF","\u03B9").replace("\u03CC","\u03BF").replace("\u03CD","\u03C5").replace("\u03CE","\u03C9");
            t2 = t2.replace("\u0386", "\u0391").replace("\u0388", "\u0395").replace("\u0389","\u0397").replace("\u038A","\u0399").replace("\u038C","\u039F").replace("\u038E","\u03A5").replace("\u038F","\u03A9").replace("\u03AC","\u03B1").replace("\u03AD","\u03B5").replace("\u03AE","\u03B7").replace("\u03AF","\u03B9").replace("\u03CC","\u03BF").replace("\u03CD","\u03C5").replace("\u03CE","\u03C9");
            return t1.compareToIgnoreCase(t2);
        });

        //  Create an adapter object and pass the required data
        adapter = new SearchAdapter(this, R.layout.search_station_row, labels);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        // The divider drawable comes from a color resource and is 2 px high.
        lv.setDivider(ContextCompat.getDrawable(this, R.color.black));
        lv.setDividerHeight(2);


        inputSearch.addTextChangedListener(new TextWatcher()
        {         // Notify Adapter on text change

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Each text change reruns the adapter's filter with the full current text.
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row's label is mapped back to its short name, and the short name to a node ID stored
        // under "position".
        TextView tv = view.findViewById(R.id.row);
        String mLabel = tv.getText().toString();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("station", mLabel);

        String mLabelShort = Utils.getShortStationName(this, mLabel);
        returnIntent.putExtra("position", db.getNodeID(mLabelShort));
        returnIntent.putExtra("station_short", mLabelShort);
        // The result code is the request type rather than a fixed OK code, and the screen closes
        // once the result is set.
        setResult(type, returnIntent);
        finish();
    }

    private ArrayList<TheNodes> getActiveNodes()
    {
        ArrayList<TheNodes> activeNodes = new ArrayList<>();

        for (TheNodes node : MainActivity.subDepNodes)
        {
            if (node.getIs_active() == 1)
            {
                activeNodes.add(node);
            }
        }

        return activeNodes;
    }
}
