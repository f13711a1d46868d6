/*
 * Carries one passenger's booking details and makes them Parcelable so they can move between
 * Android components. The details are name, contact fields, the _el and _en discount texts, seat
 * data, ekpt, hasReturn and the full and discounted prices. The public constructor fills every
 * field except storeSeat. writeToParcel and the protected Parcel constructor share a field order
 * that differs from the constructor's argument order, so the two Parcel methods must be kept in
 * step with each other rather than with the constructor.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

public class ThePassengers implements Parcelable{
    private String name;
    private String discount_el;
    private String discount_en;
    private String seat;
    /**
     * The constructor does not set this field. Only setStoreSeat or the Parcel constructor fill
     * it, and it goes through the Parcel even while it is null.
     */
    private String storeSeat;
    private int hasReturn;
    private int ekpt;
    private String mail;
    private String ddro;
    private String mobileNumber;
    private String memberId;
    /**
     * fullPrice and discountedPrice are stored independently. Nothing here derives one from the
     * other or checks how they relate.
     */
    private double fullPrice;
    private double discountedPrice;

    /**
     * mail comes second and ekpt sits between the discount texts and seat. Neighbouring parameters
     * share types: name, mail, discount_el and discount_en are all Strings, and the two prices are
     * both doubles. Because of that, a swapped argument still compiles and is stored in the wrong
     * field.
     */
    public ThePassengers(String name, String mail, String discount_el, String discount_en, int ekpt, String seat, double fullPrice, double discountedPrice, String ddro, int hasReturn, String mobileNumber, String memberId) {
        this.name = name;
        this.mail = mail;
        this.discount_el = discount_el;
        this.discount_en = discount_en;
        this.ekpt = ekpt;
        this.seat = seat;
        this.fullPrice = fullPrice;
        this.discountedPrice = discountedPrice;
        this.ddro = ddro;
        this.hasReturn = hasReturn;
        this.mobileNumber = mobileNumber;
        this.memberId = memberId;
    }

       /**
        * Mirrors writeToParcel: nine strings first (name through memberId, with storeSeat fifth),
        * then hasReturn and ekpt as ints, then the two prices as doubles.
        */
       protected ThePassengers(Parcel in) {
        name=in.readString();
        discount_el=in.readString();
        discount_en=in.readString();
        seat=in.readString();
         storeSeat=in.readString();
        ddro=in.readString();
        mail=in.readString();
        mobileNumber=in.readString();
        memberId=in.readString();
        hasReturn=in.readInt();
        ekpt=in.readInt();
        fullPrice=in.readDouble();
        discountedPrice=in.readDouble();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(discount_el);
        dest.writeString(discount_en);
        dest.writeString(seat);
        dest.writeString(storeSeat);
        dest.writeString(ddro);
        dest.writeString(mail);
        dest.writeString(mobileNumber);
        dest.writeString(memberId);
        dest.writeInt(hasReturn);
        dest.writeInt(ekpt);
        dest.writeDouble(fullPrice);
        dest.writeDouble(discountedPrice);
    }

    /**
     * Android looks up this CREATOR field by name when it unparcels ThePassengers. The arrays from
     * newArray start with null slots.
     */
    public static final Parcelable.Creator<ThePassengers> CREATOR=new Parcelable.Creator<ThePassengers>() {
        @Override
        public ThePassengers createFromParcel(Parcel in) {
            return new ThePassengers( in);
        }

        @Override
        public ThePassengers[] newArray(int size) {
            return new ThePassengers[size];
        }
    };

    public int getEkpt() {
        return ekpt;
    }

    public void setEkpt(int ekpt) {
        this.ekpt = ekpt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDiscount_el() {
        return discount_el;
    }

    public void setDiscount_el(String discount_el) {
        this.discount_el = discount_el;
    }

    public String getDiscount_en() {
        return discount_en;
    }

    public void setDiscount_en(String discount_en) {
        this.discount_en = discount_en;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getStoreSeat() {
        return storeSeat;
    }

    public void setStoreSeat(String storeSeat) {
        this.storeSeat = storeSeat;
    }

    public double getFullPrice() {
        return fullPrice;
    }

    public void setFullPrice(double fullPrice) {
        this.fullPrice = fullPrice;
    }

    public double getDiscountedPrice() {
        return discountedPrice;
    }

    public void setDiscountedPrice(double discountedPrice) {
        this.discountedPrice = discountedPrice;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getDdro() {
        return ddro;
    }

    public void setDdro(String ddro) {
        this.ddro = ddro;
    }

    public int getHasReturn() {
        return hasReturn;
    }

    public void setHasReturn(int hasReturn) {
        this.hasReturn = hasReturn;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }
}
