/*
 * Turns a directions JSON response into lists of coordinate points for drawing. parse walks
 * routes, then legs, then steps, passes each step's encoded polyline string to decodePoly, and
 * stores every decoded LatLng as a map with string values under "lat" and "lng". decodePoly keeps
 * running latitude and longitude totals, because each encoded pair is an offset from the previous
 * point.
 */
package gr.peldero.passenger;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A class to parse directions routes in JSON format */
public class DirectionsJSONParser {

    /** Returns a list of lists containing latitude and longitude from a JSONObject */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject){
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes;
        JSONArray jLegs;
        JSONArray jSteps;

        // A JSON error is printed and any other exception is dropped silently; the routes gathered
        // before the failure are still returned.
        try {
            jRoutes = jObject.getJSONArray("routes");
            for(int i=0; i < jRoutes.length(); i++){
                jLegs = ((JSONObject)jRoutes.get(i)).getJSONArray("legs");

                List<HashMap<String, String>> path = new ArrayList<>();
                for(int j=0; j < jLegs.length(); j++){
                    jSteps = ((JSONObject)jLegs.get(j)).getJSONArray("steps");

                    for(int k=0;k<jSteps.length();k++){
                        String polyline;
                        polyline = (String)((JSONObject)((JSONObject)jSteps.get(k)).get("polyline")).get("points");
                        List points;
                        points = decodePoly(polyline);
                        for(int l=0;l<points.size();l++){
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("lat", Double.toString(((LatLng)points.get(l)).latitude));
                            hm.put("lng", Double.toString(((LatLng)points.get(l)).longitude));
                            path.add(hm);
                        }
                    }
                    routes.add(path);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
        }
        return routes;
    }

    /**
     * Method to decode polyline points.
     * */
    private List decodePoly(String encoded) {
        List poly = new ArrayList();
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;

        // Each pass reads two variable-length values, the latitude delta and then the longitude
        // delta, so a string that ends midway throws from charAt, which parse catches.
        while (index < len) {
            int shift = 0;
            int result = 0;
            while (true) {
                // Subtracting 63 undoes the printable-ASCII offset; the low five bits carry data,
                // bit 0x20 means another chunk follows, and chunks are joined lowest first.
                int b = encoded.charAt(index++) - 63;
                result |= (b  & 0b11111) << shift;
                shift += 5;
                if (!(b >= 0x20)) break;
            }
            // The lowest bit is a sign flag: 'A' gives 2 with no flag, so the delta is 1; '@'
            // gives 1 with the flag set, so the delta is ~0, which is -1.
            int dLat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lat += dLat;

            shift = 0;
            result = 0;
            while (true) {
                int b = encoded.charAt(index++) - 63;
                result |= (b  & 0b11111) << shift;
                shift += 5;
                if (!(b >= 0x20)) break;
            }
            int dLng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lng += dLng;
            // Totals are in units of 1e-5 degrees, so a running latitude of 3797000 becomes 37.97.
            poly.add(new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5))));
        }
        return poly;
    }
}
