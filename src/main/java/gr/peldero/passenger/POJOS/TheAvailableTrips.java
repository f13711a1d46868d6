/*
 * Carries one trip result and passes it between Android components as a Parcelable. Stations,
 * times, dates, train and two prices are all strings, and isReturn is an int. The constructor,
 * writeToParcel and the Parcel constructor each handle all ten fields, and the two Parcel methods
 * must keep the same order. The prices stay strings, so any arithmetic on them is left to the
 * caller.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

public class TheAvailableTrips implements Parcelable {

    private String fromStation;
    private String toStation;
    private String fromTime, toTime;
    private String departDate, returnDate;
    private String train;
    private String priceA, priceB;
    private int isReturn;

    public String getFromStation() {
        return fromStation;
    }

    public String getToStation() {
        return toStation;
    }

    /**
     * Setter for fromStation, named setFrom rather than after the field; setTo below sets
     * toStation in the same way.
     */
    public void setFrom(String fromStation) {
        this.fromStation = fromStation;
    }

    public void setTo(String toStation) {
        this.toStation = toStation;
    }

    /**
     * departDate and returnDate have getters but no setters, so they stay fixed after the
     * constructor or a Parcel read.
     */
    public String getDepartDate() { return departDate; }

    public String getReturnDate() {
        return returnDate;
    }

    public int getIsReturn() {
        return isReturn;
    }

    public void setIsReturn(int isReturn) {
        this.isReturn = isReturn;
    }

    public String getFromTime() {
        return fromTime;
    }

    public void setFromTime(String fromTime) {
        this.fromTime = fromTime;
    }

    public String getToTime() {
        return toTime;
    }

    public void setToTime(String toTime) {
        this.toTime = toTime;
    }

    public String getTrain() {
        return train;
    }

    public void setTrain(String train) {
        this.train = train;
    }

    public String getPriceA() {
        return priceA;
    }

    public void setPriceA(String priceA) {
        this.priceA = priceA;
    }

    public String getPriceB() {
        return priceB;
    }

    public void setPriceB(String priceB) {
        this.priceB = priceB;
    }

    /**
     * Takes the two dates first, then times, stations, train, prices and isReturn, the same order
     * the Parcel methods use. The body assigns them in a different order, which has no effect
     * because each line is a plain assignment.
     */
    public TheAvailableTrips(String departDate, String returnDate, String fromTime, String toTime, String fromStation, String toStation, String train, String priceA, String priceB, int isReturn){
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.fromStation = fromStation;
        this.toStation = toStation;
        this.train = train;
        this.priceA = priceA;
        this.priceB = priceB;
        this.isReturn = isReturn;
        this.departDate = departDate;
        this.returnDate = returnDate;
    }

    /**
     * Reads nine strings and then the int, in the order writeToParcel writes them. A mismatch
     * would shift every later value into the wrong field.
     */
    protected TheAvailableTrips(Parcel in) {
        departDate = in.readString();
        returnDate = in.readString();
        fromTime = in.readString();
        toTime = in.readString();
        fromStation = in.readString();
        toStation = in.readString();
        train = in.readString();
        priceA = in.readString();
        priceB = in.readString();
        isReturn = in.readInt();
    }

    public static final Creator<TheAvailableTrips> CREATOR = new Creator<TheAvailableTrips>() {
        @Override
        public TheAvailableTrips createFromParcel(Parcel in) {
            return new TheAvailableTrips(in);
        }

        @Override
        public TheAvailableTrips[] newArray(int size) {
            return new TheAvailableTrips[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the ten fields in the order the Parcel constructor reads them, with isReturn last as
     * an int; flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(departDate);
        dest.writeString(returnDate);
        dest.writeString(fromTime);
        dest.writeString(toTime);
        dest.writeString(fromStation);
        dest.writeString(toStation);
        dest.writeString(train);
        dest.writeString(priceA);
        dest.writeString(priceB);
        dest.writeInt(isReturn);
    }
}
