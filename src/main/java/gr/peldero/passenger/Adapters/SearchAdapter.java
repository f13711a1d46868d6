/*
 * Backs a station search list with a case-insensitive prefix filter. The full list stays in
 * originalStations, while stations holds the list currently shown. getView and getCount both read
 * stations, so swapping that field changes what appears. StationFilter builds a new match list
 * from originalStations on every query and publishResults swaps it into stations, so the full list
 * is never changed.
 */
package gr.peldero.passenger.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import gr.peldero.passenger.R;

import java.util.ArrayList;

public class SearchAdapter extends ArrayAdapter<String> {
    private ArrayList<String> originalStations;
    private ArrayList<String> stations;
    private StationFilter filter;

    private class ViewHolder {
        TextView stationName;

        private ViewHolder() {
        }
    }

    public SearchAdapter(Context context, int resource, ArrayList<String> stations) {
        super(context, resource, stations);
        this.stations = stations;
        // Both fields start out pointing at the same list. Filtering only reassigns stations, so
        // originalStations keeps every station.
        this.originalStations = stations;
    }

    public Filter getFilter() {
        // Created on first request and then reused.
        if (this.filter == null) {
            this.filter = new StationFilter();
        }
        return this.filter;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SearchAdapter.ViewHolder holder;
        LayoutInflater layoutInflater;
        // A null convertView means a new row to inflate. Otherwise the recycled row's tagged
        // holder is reused, which skips findViewById.
        if (convertView == null) {
            layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.search_station_row, null);
            holder = new SearchAdapter.ViewHolder();
            holder.stationName = convertView.findViewById(R.id.row);
            convertView.setTag(holder);
        } else {
            holder = (SearchAdapter.ViewHolder) convertView.getTag();
        }
        holder.stationName.setText(this.stations.get(position));
        return convertView;
    }

    public int getCount() {
        return this.stations.size();
    }

    @SuppressLint("DefaultLocale")
    private class StationFilter extends Filter {
        ArrayList<String> filteredList;

        private StationFilter() {
        }

        // Case-insensitive prefix match against the full station list
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null or empty query restores the full list.
            if (constraint == null || constraint.length() == 0) {
                filterResults.values = SearchAdapter.this.originalStations;
                filterResults.count = SearchAdapter.this.originalStations.size();
            } else {
                // A new list on each pass, so the results already given to publishResults are not
                // changed.
                this.filteredList = new ArrayList();
                for (String s : SearchAdapter.this.originalStations) {
                    // Both sides are upper-cased with the default locale. For example, query "ath"
                    // becomes "ATH", which is a prefix of "ATHENS", so "Athens" matches while "Neo
                    // Athens" does not.
                    if (s.toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                        this.filteredList.add(s);
                    }
                }
                filterResults.values = this.filteredList;
                filterResults.count = this.filteredList.size();
            }
            return filterResults;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The adapter now reads the filtered list, or the full list for an empty query.
            SearchAdapter.this.stations = (ArrayList) results.values;
            // With no matches, the adapter tells its views the data is invalid. Otherwise it
            // reports a normal change.
            if (results.count == 0) {
                SearchAdapter.this.notifyDataSetInvalidated();
                return;
            }
            SearchAdapter.this.notifyDataSetChanged();
        }
    }
}
