/*
 * Pairs two strings, acquirer and method, and passes them between Android components as a
 * Parcelable. The Parcel constructor reads acquirer and then method, the same order writeToParcel
 * writes them, so the two methods must be changed together.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentDetails implements Parcelable{

    private String acquirer;
    private String method;

    public PaymentDetails(String acquirer, String method) {
        this.acquirer = acquirer;
        this.method = method;
    }

    protected PaymentDetails(Parcel in) {
        acquirer = in.readString();
        method = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(acquirer);
        dest.writeString(method);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up CREATOR by name to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<PaymentDetails> CREATOR = new Creator<PaymentDetails>() {
        @Override
        public PaymentDetails createFromParcel(Parcel in) {
            return new PaymentDetails(in);
        }

        @Override
        public PaymentDetails[] newArray(int size) {
            return new PaymentDetails[size];
        }
    };

    public String getAcquirer() {
        return acquirer;
    }

    public void setAcquirer(String acquirer) {
        this.acquirer = acquirer;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
