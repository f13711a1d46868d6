/*
 * Wraps a list of TheTripLegs so that a trip made of several legs travels as one Parcelable. The
 * list is stored by reference and not copied, so changes made through getTripLegs are seen by this
 * holder.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TheAvailableTrips2 implements Parcelable {

    private ArrayList<TheTripLegs> tripLegs;

    public TheAvailableTrips2(ArrayList<TheTripLegs> tripLegs) {
        this.tripLegs = tripLegs;
    }

    /**
     * Rebuilds the list with TheTripLegs.CREATOR. A null list written by writeTypedList comes back
     * as null, and an empty list comes back empty.
     */
    protected TheAvailableTrips2(Parcel in) {
        tripLegs = in.createTypedArrayList(TheTripLegs.CREATOR);
    }

    public static final Creator<TheAvailableTrips2> CREATOR = new Creator<TheAvailableTrips2>() {
        @Override
        public TheAvailableTrips2 createFromParcel(Parcel in) {
            return new TheAvailableTrips2(in);
        }

        @Override
        public TheAvailableTrips2[] newArray(int size) {
            return new TheAvailableTrips2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(tripLegs);
    }

    public ArrayList<TheTripLegs> getTripLegs() {
        return tripLegs;
    }

    public void setTripLegs(ArrayList<TheTripLegs> tripLegs) {
        this.tripLegs = tripLegs;
    }
}
