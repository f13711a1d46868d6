/*
 * Holds a billing address with a country index and passes it between Android components as a
 * Parcelable. All six fields carry Gson's @Expose, so they are included when a Gson instance set
 * to handle only exposed fields serializes this object. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, so adding or reordering a field means changing both
 * methods.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class BillingInfo implements Parcelable{

    @Expose
    private int billCountryIndex;
    @Expose
    private String billCountry;
    @Expose
    private String billAddress;
    @Expose
    private String billCity;
    @Expose
    private String billZip;
    @Expose
    private String billState;

    public BillingInfo(int billCountryIndex, String billCountry, String billAddress, String billCity, String billZip, String billState) {
        this.billCountryIndex = billCountryIndex;
        this.billCountry = billCountry;
        this.billAddress = billAddress;
        this.billCity = billCity;
        this.billZip = billZip;
        this.billState = billState;
    }

    /**
     * Only CREATOR calls this constructor. It reads the int first, then the five strings, in the
     * same order writeToParcel writes them.
     */
    protected BillingInfo(Parcel in) {
        billCountryIndex = in.readInt();
        billCountry = in.readString();
        billAddress = in.readString();
        billCity = in.readString();
        billZip = in.readString();
        billState = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(billCountryIndex);
        parcel.writeString(billCountry);
        parcel.writeString(billAddress);
        parcel.writeString(billCity);
        parcel.writeString(billZip);
        parcel.writeString(billState);
    }

    /**
     * Android looks up CREATOR by name to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<BillingInfo> CREATOR = new Creator<BillingInfo>() {
        @Override
        public BillingInfo createFromParcel(Parcel in) {
            return new BillingInfo(in);
        }

        @Override
        public BillingInfo[] newArray(int size) {
            return new BillingInfo[size];
        }
    };

    public int getBillCountryIndex() {
        return billCountryIndex;
    }

    public void setBillCountryIndex(int billCountryIndex) {
        this.billCountryIndex = billCountryIndex;
    }

    public String getBillCountry() {
        return billCountry;
    }

    public void setBillCountry(String billCountry) {
        this.billCountry = billCountry;
    }

    public String getBillAddress() {
        return billAddress;
    }

    public void setBillAddress(String billAddress) {
        this.billAddress = billAddress;
    }

    public String getBillCity() {
        return billCity;
    }

    public void setBillCity(String billCity) {
        this.billCity = billCity;
    }

    public String getBillZip() {
        return billZip;
    }

    public void setBillZip(String billZip) {
        this.billZip = billZip;
    }

    public String getBillState() {
        return billState;
    }

    public void setBillState(String billState) {
        this.billState = billState;
    }

    /**
     * Returns 0 because the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
