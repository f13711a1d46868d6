/*
 * Holds one ekpt entry and moves it as a Parcelable: label and help texts, a percentage, several
 * int discount fields and a list of TheDiscountExtras. The nested list is written with
 * writeTypedList and rebuilt with TheDiscountExtras.CREATOR, so the extras travel inside the same
 * Parcel. The constructor does not take discount, so discount is 0 until setDiscount runs or a
 * Parcel supplies it.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TheDiscounts implements Parcelable {
    private int ekpt;
    /**
     * Not set by the constructor; it is 0 until setDiscount or a Parcel read gives it a value.
     */
    private int discount;
    private int early_discount;
    private int return_discount;
    private int mobile_discount;
    private String label_el,label_en,help_el,help_en;
    /**
     * Stored as a double with no range applied. This class does not apply it to any price.
     */
    private double percentage;
    /**
     * Held by reference as passed to the constructor or setExtras, not copied, and may be null.
     */
    private List<TheDiscountExtras> extras;

    /**
     * Copies the arguments as given. extras is kept as the same list object, so later changes the
     * caller makes to that list show up here.
     */
    public TheDiscounts(int ekpt, String label_el, String label_en, String help_el, String help_en, double percentage, int early_discount, int return_discount, int mobile_discount,List<TheDiscountExtras> extras) {
        this.ekpt = ekpt;
        this.label_el = label_el;
        this.label_en = label_en;
        this.help_el = help_el;
        this.help_en = help_en;
        this.percentage = percentage;
        this.early_discount = early_discount;
        this.return_discount = return_discount;
        this.mobile_discount = mobile_discount;
        this.extras = extras;
    }

    public int getEkpt() {
        return ekpt;
    }

    public void setEkpt(int ekpt) {
        this.ekpt = ekpt;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getEarly_discount() {
        return early_discount;
    }

    public void setEarly_discount(int early_discount) {
        this.early_discount = early_discount;
    }

    public int getReturn_discount() {
        return return_discount;
    }

    public void setReturn_discount(int return_discount) {
        this.return_discount = return_discount;
    }

    public int getMobile_discount() {
        return mobile_discount;
    }

    public void setMobile_discount(int mobile_discount) {
        this.mobile_discount = mobile_discount;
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

    public String getHelp_el() {
        return help_el;
    }

    public void setHelp_el(String help_el) {
        this.help_el = help_el;
    }

    public String getHelp_en() {
        return help_en;
    }

    public void setHelp_en(String help_en) {
        this.help_en = help_en;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public List<TheDiscountExtras> getExtras() {
        return extras;
    }

    public void setExtras(List<TheDiscountExtras> extras) {
        this.extras = extras;
    }

    /**
     * Reads five ints, four strings, the double and then the extras list, in writeToParcel's
     * order. The list is last in both methods; moving it in only one would misalign every read
     * after it.
     */
    protected TheDiscounts(Parcel in) {
        ekpt = in.readInt();
        discount = in.readInt();
        early_discount = in.readInt();
        return_discount = in.readInt();
        mobile_discount = in.readInt();
        label_el = in.readString();
        label_en = in.readString();
        help_el = in.readString();
        help_en = in.readString();
        percentage = in.readDouble();
        // A list written as null comes back null, and an empty list comes back as an empty
        // ArrayList.
        extras = in.createTypedArrayList(TheDiscountExtras.CREATOR);
    }

    public static final Creator<TheDiscounts> CREATOR = new Creator<TheDiscounts>() {
        @Override
        public TheDiscounts createFromParcel(Parcel in) {
            return new TheDiscounts(in);
        }

        @Override
        public TheDiscounts[] newArray(int size) {
            return new TheDiscounts[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field, discount included, so a value set with setDiscount survives the round
     * trip; flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ekpt);
        dest.writeInt(discount);
        dest.writeInt(early_discount);
        dest.writeInt(return_discount);
        dest.writeInt(mobile_discount);
        dest.writeString(label_el);
        dest.writeString(label_en);
        dest.writeString(help_el);
        dest.writeString(help_en);
        dest.writeDouble(percentage);
        dest.writeTypedList(extras);
    }


}
