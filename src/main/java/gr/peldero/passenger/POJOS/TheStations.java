/*
 * Links a station string to a Google Maps LatLng point. The object keeps the LatLng reference it
 * was given and returns that same reference from getLatLng.
 */
package gr.peldero.passenger.POJOS;

import com.google.android.gms.maps.model.LatLng;

public class TheStations {
    private String station;
    private LatLng latLng;

    public TheStations(String station, LatLng latLng) {
        this.station = station;
        this.latLng = latLng;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
}
