/*
 * Holds one ticket's data, mostly as strings, and passes it between Android components as a
 * Parcelable. The two constructors fill different subsets of fields: the first sets is_usable and
 * leaves chanel null, while the second sets chanel and leaves is_usable at 0. No constructor or
 * setter assigns state, so only a Parcel read gives it a value. The Parcel constructor and
 * writeToParcel must list all seventeen fields in the same order.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

public class MyTickets implements Parcelable{

    private String code;
    private String id;
    private int is_return;
    private String serial;
    private String train;
    private String travel_date;
    private String from;
    private String to;
    private String name;
    private String state;
    private int status;
    private int is_usable;
    private String cost;
    private String points;
    /**
     * fromTime and toTime are doubles, unlike the string travel_date, and are stored exactly as
     * given.
     */
    private double fromTime;
    private double toTime;
    private String chanel;

    /**
     * This form sets is_usable but leaves chanel and state null.
     */
    public MyTickets(String id, String serial, String code, String train, String travel_date, String from, String to, String name, int status, int is_usable, String cost, String points, int is_return, double fromTime, double toTime) {
        this.id = id;
        this.serial = serial;
        this.code = code;
        this.train = train;
        this.travel_date = travel_date;
        this.from = from;
        this.to = to;
        this.name = name;
        this.status = status;
        this.is_usable = is_usable;
        this.cost = cost;
        this.points = points;
        this.is_return = is_return;
        this.fromTime = fromTime;
        this.toTime = toTime;
    }

    /**
     * This form takes no is_usable, so it stays 0, and takes chanel as its last argument. state
     * stays null.
     */
    public MyTickets(String id, String serial, String code, String train, String travel_date, String from, String to, String name, int status, String cost, String points, int is_return, double fromTime, double toTime, String chanel) {
        this.id = id;
        this.serial = serial;
        this.code = code;
        this.train = train;
        this.travel_date = travel_date;
        this.from = from;
        this.to = to;
        this.name = name;
        this.status = status;
        this.cost = cost;
        this.points = points;
        this.is_return = is_return;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.chanel = chanel;
    }

    /**
     * The fields are read as eleven strings from id to points, then is_return, status and
     * is_usable as ints, then the two times as doubles, and chanel last. This order differs from
     * the constructor argument order but must match writeToParcel exactly, or every field after
     * the mismatch is read wrongly.
     */
    protected MyTickets(Parcel in) {
        id = in.readString();
        serial = in.readString();
        code = in.readString();
        train = in.readString();
        travel_date = in.readString();
        from = in.readString();
        to = in.readString();
        name = in.readString();
        state = in.readString();
        cost = in.readString();
        points = in.readString();
        is_return = in.readInt();
        status = in.readInt();
        is_usable = in.readInt();
        fromTime = in.readDouble();
        toTime = in.readDouble();
        chanel = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset string fields such as state or chanel pass through
        // the Parcel as null.
        dest.writeString(id);
        dest.writeString(serial);
        dest.writeString(code);
        dest.writeString(train);
        dest.writeString(travel_date);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(name);
        dest.writeString(state);
        dest.writeString(cost);
        dest.writeString(points);
        dest.writeInt(is_return);
        dest.writeInt(status);
        dest.writeInt(is_usable);
        dest.writeDouble(fromTime);
        dest.writeDouble(toTime);
        dest.writeString(chanel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MyTickets> CREATOR = new Creator<MyTickets>() {
        @Override
        public MyTickets createFromParcel(Parcel in) {
            return new MyTickets(in);
        }

        @Override
        public MyTickets[] newArray(int size) {
            return new MyTickets[size];
        }
    };

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIs_return() {
        return is_return;
    }

    public void setIs_return(int is_return) {
        this.is_return = is_return;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getTrain() {
        return train;
    }

    public void setTrain(String train) {
        this.train = train;
    }

    public String getTravel_date() {
        return travel_date;
    }

    public void setTravel_date(String travel_date) {
        this.travel_date = travel_date;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * state has no setter and is assigned only in the Parcel constructor.
     */
    public String getState() {
        return state;
    }

    /**
     * status, is_usable and fromTime have getters but no setters, so they change only through a
     * constructor or a Parcel.
     */
    public int getStatus() {
        return status;
    }

    public int getIs_usable() {
        return is_usable;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public double getFromTime() {
        return fromTime;
    }

    public double getToTime() {
        return toTime;
    }

    public void setToTime(double toTime) {
        this.toTime = toTime;
    }

    public String getChanel() {
        return chanel;
    }

    public void setChanel(String chanel) {
        this.chanel = chanel;
    }
}
