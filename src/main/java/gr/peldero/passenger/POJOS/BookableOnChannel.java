/*
 * Carries three int values, gkise, web and mobile, through a constructor, getters and setters, and
 * moves them between Android components as a Parcelable. The Parcel constructor reads the ints in
 * the same order writeToParcel writes them, so the two methods must stay matched.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

public class BookableOnChannel implements Parcelable{

    private int gkise;
    private int web;
    private int mobile;

    public BookableOnChannel(int gkise, int web, int mobile) {
        this.gkise = gkise;
        this.web = web;
        this.mobile = mobile;
    }

    protected BookableOnChannel(Parcel in) {
        gkise = in.readInt();
        web = in.readInt();
        mobile = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gkise);
        dest.writeInt(web);
        dest.writeInt(mobile);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds CREATOR by name when rebuilding instances or arrays from a Parcel.
     */
    public static final Creator<BookableOnChannel> CREATOR = new Creator<BookableOnChannel>() {
        @Override
        public BookableOnChannel createFromParcel(Parcel in) {
            return new BookableOnChannel(in);
        }

        @Override
        public BookableOnChannel[] newArray(int size) {
            return new BookableOnChannel[size];
        }
    };

    public int getGkise() {
        return gkise;
    }

    public void setGkise(int gkise) {
        this.gkise = gkise;
    }

    public int getWeb() {
        return web;
    }

    public void setWeb(int web) {
        this.web = web;
    }

    public int getMobile() {
        return mobile;
    }

    public void setMobile(int mobile) {
        this.mobile = mobile;
    }
}
