/*
 * Carries one trip's departure and arrival as a Parcelable value, so it can travel inside an
 * Intent or Bundle between Android components. The constructor sets the fields once and the
 * getters only read them. writeToParcel and the Parcel constructor must handle the five fields in
 * the same order.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

public class TheCalendarEvent implements Parcelable {
    /**
     * Packed as a yyyyMMdd int, so a plain integer comparison orders dates correctly.
     */
    private int departureDate; // yyyyMMdd
    private int arrivalDate; // yyyyMMdd
    private String depStation;
    /**
     * Hours and minutes are packed into a double: 14:30 is held as 14.30, so the fraction is
     * minutes, not a decimal part of an hour.
     */
    private double departureTime; // HH.mm
    private double arrivalTime; // HH.mm

    public TheCalendarEvent(int departureDate, int arrivalDate, String depStation, double departureTime, double arrivalTime) {
        this.departureDate = departureDate;
        this.arrivalDate = arrivalDate;
        this.depStation = depStation;
        this.departureTime = departureTime;
        this.arrivalTime = arrivalTime;
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them. A Parcel has no field
     * names, so reordering either side scrambles the values.
     */
    protected TheCalendarEvent(Parcel in) {
        departureDate = in.readInt();
        arrivalDate = in.readInt();
        depStation = in.readString();
        departureTime = in.readDouble();
        arrivalTime = in.readDouble();
    }

    /**
     * Android's Parcelable contract looks up this static field by the name CREATOR to rebuild
     * single instances and arrays.
     */
    public static final Creator<TheCalendarEvent> CREATOR = new Creator<TheCalendarEvent>() {
        @Override
        public TheCalendarEvent createFromParcel(Parcel in) {
            return new TheCalendarEvent(in);
        }

        @Override
        public TheCalendarEvent[] newArray(int size) {
            return new TheCalendarEvent[size];
        }
    };

    public int getDepartureDate() {
        return departureDate;
    }

    public int getArrivalDate() {
        return arrivalDate;
    }

    public String getDepStation() {
        return depStation;
    }

    public double getDepartureTime() {
        return departureTime;
    }

    public double getArrivalTime() {
        return arrivalTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format and must stay in step with the Parcel constructor.
        dest.writeInt(departureDate);
        dest.writeInt(arrivalDate);
        dest.writeString(depStation);
        dest.writeDouble(departureTime);
        dest.writeDouble(arrivalTime);
    }
}
