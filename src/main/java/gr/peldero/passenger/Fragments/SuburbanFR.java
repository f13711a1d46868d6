/*
 * Shows a map and draws on it the route returned by the get_suburban_route request, as red
 * polylines. onCreateView inflates the layout and asks the nested SupportMapFragment for its map.
 * When the map arrives, onMapReady stores it, caps the zoom and calls loadLine. loadLine fires an
 * asynchronous GET whose listener hands the response string to drawTheLine, which parses it into
 * point lists and adds a polyline to the stored map. Because drawTheLine draws on mMap, the
 * request is started only after mMap is set.
 */
package gr.peldero.passenger.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.DirectionsJSONParser;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SuburbanFR extends Fragment implements OnMapReadyCallback {

    private GoogleMap mMap;
    private FusedLocationProviderClient fusedLocationProviderClient;
    ImageView sateliteIV;
    Toolbar toolbar;
    TextView toolbarTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.maps_fr, container, false);

        // The map fragment is looked up by id in the child fragment manager, so R.layout.maps_fr
        // must nest a SupportMapFragment with id map. getMapAsync then calls onMapReady on this
        // fragment once the map can be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        sateliteIV = view.findViewById(R.id.satelite);

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap is stored before loadLine runs so the later response callback has a map to draw on.
        // A max zoom preference of 11 stops the user zooming closer than that level.
        mMap = googleMap;

        mMap.setMaxZoomPreference(11.0f);

        loadLine();
    }

    private void loadLine(){
        GET get = new GET(getActivity(), 0, R.style.spots_dialog, getString(R.string.spots_wait), true, true);
        // The listener ignores the type argument and passes only the response body to drawTheLine.
        get.gListener = (type, result) -> drawTheLine(result);
        get.execute(MainActivity.MAIN_URL + "&c=m.data&op=get_suburban_route");
    }

    private void drawTheLine(String json){
        System.out.println("draw the line "+ json);
        PolylineOptions options = null;

        // connecting stations
        DirectionsJSONParser parser = new DirectionsJSONParser();

        // Starts parsing data
        List<List<HashMap<String, String>>> result = null;
        try {
            // The parser turns the JSON into a list of paths, each a list of maps holding lat and
            // lng as strings.
            result = parser.parse(new JSONObject(json));

            // create ArrayList to store run time coordinates to draw polylines
            ArrayList<LatLng> points ;

            // variable for polyline configuration
            PolylineOptions lineOptions ;

            // loop all data to creating polylines
            for (int i = 0; i < result.size(); i++) {
                points = new ArrayList<>();
                lineOptions = new PolylineOptions();

                List<HashMap<String, String>> path = result.get(i);

                // parsing json data
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);

                    // Coordinates arrive as strings, so a missing key or a non-numeric value
                    // throws here, and that exception is not a JSONException.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));

                    LatLng position = new LatLng(lat, lng);
                    points.add(position);
                }

                // set all points and add to line options (polylines)
                lineOptions.addAll(points);
                // options is reassigned for every path, so after the loop it holds the options of
                // the last path, and that one polyline is what gets added below.
                options = lineOptions;
                // set width, color and geodesic mode of polyline
                options.width(12);
                options.color(Color.RED);
                // Geodesic mode draws each segment along the curve of the Earth rather than as a
                // straight line on the map projection.
                options.geodesic(true);

            }
            mMap.addPolyline(options);
        } catch (JSONException e) {
            // A malformed response is only printed, and nothing is drawn.
            e.printStackTrace();
        }
    }
}
