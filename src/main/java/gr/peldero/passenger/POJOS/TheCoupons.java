/*
 * Holds one coupon and moves it between Android components as a Parcelable: serials, two date
 * strings, a double value and four int flags. One constructor fills the main fields. The other
 * sets only is_usable and leaves the strings null and the numbers 0. serial_with_price and
 * has_been_validated are set by neither constructor and come only from setters or a Parcel. The
 * Parcel constructor and writeToParcel share one field order.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

public class TheCoupons implements Parcelable {
    private String serial,serial_pretty, expire_date, issue_date,serial_with_price;
    private double value;
    /**
     * The flags are kept as ints, not booleans; this class gives no meaning to any particular
     * value.
     */
    private int is_usable;
    private int is_used;
    private int has_been_validated;
    private int is_selected;

    public int getHas_been_validated() {
        return has_been_validated;
    }

    public void setHas_been_validated(int has_been_validated) {
        this.has_been_validated = has_been_validated;
    }

    public int getIs_usable() {
        return is_usable;
    }

    public int getIs_used() {return is_used;}
    public int getIs_Selected() {return is_selected;}

    public void setIs_usable(int is_usable) {
        this.is_usable = is_usable;
    }
    public void setIs_used(int is_used) {this.is_used=is_used;}
    public void setIs_Selected(int is_selected) {this.is_selected=is_selected;}

    public String getSerial_pretty() {
        return serial_pretty;
    }

    public void setSerial_pretty(String serial_pretty) {
        this.serial_pretty = serial_pretty;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public void setExpire_date(String expire_date) {
        this.expire_date = expire_date;
    }

    public String getIssue_date() {
        return issue_date;
    }

    public void setIssue_date(String issue_date) {
        this.issue_date = issue_date;
    }

    public String getSerial_with_price() {
        return serial_with_price;
    }

    public void setSerial_with_price(String serial_with_price) {
        this.serial_with_price = serial_with_price;
    }

    /**
     * Sets every field except serial_with_price and has_been_validated, which stay null and 0.
     */
    public TheCoupons(String serial, String serial_pretty, double value, String expire_date, String issue_date, int is_usable, int is_used, int is_selected) {
        this.serial = serial;
        this.serial_pretty = serial_pretty;
        this.value = value;
        this.expire_date = expire_date;
        this.issue_date = issue_date;
        this.is_usable = is_usable;
        this.is_used = is_used;
        this.is_selected = is_selected;
    }

    /**
     * Builds a coupon with only is_usable set: every string is null, value is 0.0 and the other
     * three flags are 0.
     */
    public TheCoupons(int is_usable) {
        this.is_usable = is_usable;
    }

    /**
     * Reads five strings, three ints, the double value and then is_selected, matching
     * writeToParcel. is_selected sits after value in the last slot, and it must stay there in both
     * methods.
     */
    protected TheCoupons(Parcel in) {
        serial = in.readString();
        serial_pretty = in.readString();
        expire_date = in.readString();
        issue_date = in.readString();
        serial_with_price = in.readString();
        is_usable = in.readInt();
        is_used = in.readInt();
        has_been_validated = in.readInt();
        value = in.readDouble();
        is_selected = in.readInt();
    }

    public static final Creator<TheCoupons> CREATOR = new Creator<TheCoupons>() {
        @Override
        public TheCoupons createFromParcel(Parcel in) {
            return new TheCoupons(in);
        }

        @Override
        public TheCoupons[] newArray(int size) {
            return new TheCoupons[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all ten fields, the two not set by any constructor included, in the order the Parcel
     * constructor reads; flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serial);
        dest.writeString(serial_pretty);
        dest.writeString(expire_date);
        dest.writeString(issue_date);
        dest.writeString(serial_with_price);
        dest.writeInt(is_usable);
        dest.writeInt(is_used);
        dest.writeInt(has_been_validated);
        dest.writeDouble(value);
        dest.writeInt(is_selected);
    }
}
