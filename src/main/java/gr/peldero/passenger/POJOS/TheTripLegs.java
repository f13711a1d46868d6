/*
 * Holds the details of one trip leg (times, dates, stations, train, two prices, availability
 * strings and a few integer markers) and lets it travel between Android components as a
 * Parcelable. The three public constructors fill different subsets of fields, and anything they
 * skip keeps its Java default: null for strings and boc, zero for numbers. writeToParcel and the
 * Parcel constructor must stay in lockstep, writing and reading the same fields in the same order,
 * because a Parcel has no field names. Any field added here must be added at the same position in
 * both methods.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

public class TheTripLegs implements Parcelable {
    private String trip_time;

    private String fromTime;
    private String toTime;
    private String train;
    private double priceA;
    private double priceB;
    private String fromStation;
    private String toStation;
    private String DDRO;
    private String departDate;
    private String arrivalDate;

    /**
     * These three are kept as raw strings and are never parsed here, so callers must do their own
     * conversion.
     */
    private String availableA, availableB, seats;

    private BookableOnChannel boc;
    private long bookability_secs; // in seconds

    private int isReturn;
    private int counter;

    private int kr_pos;
    private int has_reservation;

    public TheTripLegs() {
    }

    /**
     * Counter comes first in the parameter list but is assigned late; the order here is
     * independent of the Parcel order. This overload sets every field except seats, which stays
     * null.
     */
    public TheTripLegs(int counter, String trip_time, String DDRO,
                       String departDate, String arrivalDate, String fromTime, String toTime, String fromStation,
                       String toStation, String train, double priceA, double priceB, int isReturn, String availableA,
                       String availableB, int kr_pos, int has_reservation, long bookability_secs, BookableOnChannel boc) {
        this.trip_time = trip_time;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.fromStation = fromStation;
        this.toStation = toStation;
        this.train = train;
        this.priceA = priceA;
        this.priceB = priceB;
        this.isReturn = isReturn;
        this.DDRO = DDRO;
        this.departDate = departDate;
        this.arrivalDate = arrivalDate;
        this.counter = counter;
        this.availableA = availableA;
        this.availableB = availableB;
        this.kr_pos = kr_pos;
        this.has_reservation = has_reservation;
        this.bookability_secs = bookability_secs;
        this.boc = boc;
    }

    /**
     * Sets seats but leaves kr_pos and has_reservation at 0 and boc at null. A null boc still
     * parcels without error, since writeParcelable writes a null marker and readParcelable returns
     * null for it.
     */
    public TheTripLegs(int counter, String trip_time, String DDRO,
                       String departDate, String arrivalDate, String fromTime, String toTime, String fromStation,
                       String toStation, String train, double priceA, double priceB, int isReturn, String availableA,
                       String availableB, String seats, long bookability_secs) {
        this.trip_time = trip_time;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.fromStation = fromStation;
        this.toStation = toStation;
        this.train = train;
        this.priceA = priceA;
        this.priceB = priceB;
        this.isReturn = isReturn;
        this.DDRO = DDRO;
        this.departDate = departDate;
        this.arrivalDate = arrivalDate;
        this.counter = counter;
        this.availableA = availableA;
        this.availableB = availableB;
        this.seats = seats;
        this.bookability_secs = bookability_secs;
    }

    /**
     * Only the two stations and the train are set here; every other string is null and every
     * number is zero. Parcelling such an object still works, because writeString and readString
     * carry nulls through unchanged.
     */
    public TheTripLegs(String fromStation,String toStation,String train) {
        this.fromStation = fromStation;
        this.toStation = toStation;
        this.train = train;
    }

    /**
     * Reads in exactly the order writeToParcel writes: twelve strings, four ints, one long, two
     * doubles, then the nested Parcelable. For example, if writeToParcel wrote priceB before
     * priceA, the two prices would silently swap after unparcelling. If a read is missing, every
     * value after it is taken from the wrong slot.
     */
    protected TheTripLegs(Parcel in) {
        fromTime = in.readString();
        toTime = in.readString();
        train = in.readString();
        fromStation = in.readString();
        toStation = in.readString();
        DDRO = in.readString();
        departDate = in.readString();
        arrivalDate = in.readString();
        trip_time = in.readString();
        availableA = in.readString();
        availableB = in.readString();
        seats = in.readString();
        isReturn = in.readInt();
        counter = in.readInt();
        kr_pos = in.readInt();
        has_reservation = in.readInt();
        bookability_secs = in.readLong();
        priceA=in.readDouble();
        priceB=in.readDouble();
        // Reading a nested Parcelable needs a class loader that can find BookableOnChannel. Its
        // own loader is passed so the app's class resolves when the object is rebuilt.
        boc = in.readParcelable(BookableOnChannel.class.getClassLoader());
    }

    /**
     * The flags are forwarded unchanged to the nested boc write. The write order below defines the
     * wire format that the Parcel constructor relies on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fromTime);
        dest.writeString(toTime);
        dest.writeString(train);
        dest.writeString(fromStation);
        dest.writeString(toStation);
        dest.writeString(DDRO);
        dest.writeString(departDate);
        dest.writeString(arrivalDate);
        dest.writeString(trip_time);
        dest.writeString(availableA);
        dest.writeString(availableB);
        dest.writeString(seats);
        dest.writeInt(isReturn);
        dest.writeInt(counter);
        dest.writeInt(kr_pos);
        dest.writeInt(has_reservation);
        dest.writeLong(bookability_secs);
        dest.writeDouble(priceA);
        dest.writeDouble(priceB);
        dest.writeParcelable(boc, flags);
    }

    /**
     * Zero tells Android that the parcel carries no file descriptors, which holds here because
     * only strings, primitives and boc are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild instances from a
     * Parcel. Renaming it or making it non-static breaks unparcelling at runtime.
     */
    public static final Creator<TheTripLegs> CREATOR = new Creator<TheTripLegs>() {
        @Override
        public TheTripLegs createFromParcel(Parcel in) {
            return new TheTripLegs(in);
        }

        @Override
        public TheTripLegs[] newArray(int size) {
            // Used by Parcel when it reads typed arrays of this class. It only allocates the
            // array; the slots are filled afterwards.
            return new TheTripLegs[size];
        }
    };

    public int getKr_pos() {
        return kr_pos;
    }

    public void setKr_pos(int kr_pos) {
        this.kr_pos = kr_pos;
    }

    public int getHas_reservation() {
        return has_reservation;
    }

    public void setHas_reservation(int has_reservation) {
        this.has_reservation = has_reservation;
    }

    public String getSeats() {
        return seats;
    }

    public void setSeats(String seats) {
        this.seats = seats;
    }


    public String getDDRO() {
        return DDRO;
    }


    public void setDDRO(String DDRO) {
        this.DDRO = DDRO;
    }


    public String getDepartDate() {
        return departDate;
    }


    public void setDepartDate(String departDate) {
        this.departDate = departDate;
    }


    public String getArrivalDate() {
        return arrivalDate;
    }


    public void setArrivalDate(String arrivalDate) {
        this.arrivalDate = arrivalDate;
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

    public double getPriceA() {
        return priceA;
    }

    public void setPriceA(double priceA) {
        this.priceA = priceA;
    }

    public double getPriceB() {
        return priceB;
    }

    public void setPriceB(double priceB) {
        this.priceB = priceB;
    }

    public String getFromStation() {
        return fromStation;
    }

    public void setFromStation(String fromStation) {
        this.fromStation = fromStation;
    }

    public String getToStation() {
        return toStation;
    }

    public void setToStation(String toStation) {
        this.toStation = toStation;
    }

    public int getIsReturn() {
        return isReturn;
    }

    public void setIsReturn(int isReturn) {
        this.isReturn = isReturn;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public String getTrip_time() {
        return trip_time;
    }

    public void setTrip_time(String trip_time) {
        this.trip_time = trip_time;
    }

    public String getAvailableA() {
        return availableA;
    }

    public void setAvailableA(String availableA) {
        this.availableA = availableA;
    }

    public String getAvailableB() {
        return availableB;
    }

    public void setAvailableB(String availableB) {
        this.availableB = availableB;
    }

    public long getBookability_secs() {
        return bookability_secs;
    }

    /**
     * The value is stored as given, with no range check, so a negative number survives parcelling
     * unchanged.
     */
    public void setBookability_secs(long bookability_secs) {
        this.bookability_secs = bookability_secs;
    }

    public BookableOnChannel getBoc() {
        return boc;
    }

    /**
     * boc is the only field written with writeParcelable, so replacing it changes what the Parcel
     * constructor has to read back last.
     */
    public void setBoc(BookableOnChannel boc) {
        this.boc = boc;
    }
}
