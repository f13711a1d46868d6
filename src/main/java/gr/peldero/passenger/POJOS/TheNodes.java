/*
 * Holds one node record (stat, two labels, coordinates, country and three int values) and lets
 * Android components pass it to each other as a Parcel. Values come in through one of the public
 * constructors or the setters. writeToParcel flattens them in a fixed order, and CREATOR rebuilds
 * an instance through the protected Parcel constructor, which has to read the fields back in
 * exactly that order. The int fields are plain ints, so the class itself puts no range on
 * is_active, typos or gps_tracking.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

public class TheNodes implements Parcelable {
    private String stat;
    private String country;
    private String label_el;
    private String label_en;
    /**
     * lat and lon stay 0.0 when an object is built with the three-argument constructor.
     */
    private double lat;
    private double lon;
    private int is_active;
    private int typos;
    private int gps_tracking;

    /**
     * Sets only stat and the two labels, so country stays null and lat, lon, is_active, typos and
     * gps_tracking stay 0 until their setters are called.
     */
    public TheNodes(String stat, String label_el, String label_en) {
        this.stat = stat;
        this.label_el = label_el;
        this.label_en = label_en;
    }

    public TheNodes(String stat, String label_el, String label_en, double lat, double lon, String country, int is_active, int typos) {
        this.stat = stat;
        this.label_el = label_el;
        this.label_en = label_en;
        this.lat = lat;
        this.lon = lon;
        this.country = country;
        this.is_active = is_active;
        this.typos = typos;
    }

    public TheNodes(String stat, String label_el, String label_en, double lat, double lon, String country, int is_active, int typos, int gps_tracking) {
        this.stat = stat;
        this.label_el = label_el;
        this.label_en = label_en;
        this.lat = lat;
        this.lon = lon;
        this.country = country;
        this.is_active = is_active;
        this.typos = typos;
    }

    public int getGps_tracking() {
        return gps_tracking;
    }

    public void setGps_tracking(int gps_tracking) {
        this.gps_tracking = gps_tracking;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getIs_active() {
        return is_active;
    }

    public void setIs_active(int is_active) {
        this.is_active = is_active;
    }

    public int getTypos() {
        return typos;
    }

    public void setTypos(int typos) {
        this.typos = typos;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    public String getLabel_el() {
        return label_el;
    }

    public void setLabel_el(String label_el) {
        this.label_el = label_el;
    }

    public String getLabel_en() {
        return label_en;
    }

    public void setLabel_en(String label_en) {
        this.label_en = label_en;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stat);
        dest.writeString(label_el);
        dest.writeString(label_en);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(country);
        dest.writeInt(is_active);
        dest.writeInt(typos);
        dest.writeInt(gps_tracking);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them and is reached through CREATOR.
     */
    protected TheNodes(Parcel in) {
        stat=in.readString();
        label_el=in.readString();
        label_en=in.readString();
        lat=in.readDouble();
        lon=in.readDouble();
        country=in.readString();
        is_active=in.readInt();
        typos=in.readInt();
        gps_tracking=in.readInt();
    }

    /**
     * Android finds this static CREATOR field by name to rebuild TheNodes objects. newArray
     * returns an array whose slots start out null.
     */
    public static final Creator<TheNodes> CREATOR = new Creator<TheNodes>() {
        @Override
        public TheNodes createFromParcel(Parcel in) {
            return new TheNodes( in);
        }

        @Override
        public TheNodes[] newArray(int size) {
            return new TheNodes[size];
        }
    };
}
