/*
 * Holds a departure date stored as an int, together with a web ticket id string and a train
 * string, and makes them Parcelable. writeToParcel writes the int first and then the two strings,
 * and CREATOR rebuilds the object through the protected Parcel constructor, which reads them in
 * that same order.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

public class ThePrintedPassbook implements Parcelable{
    /**
     * Kept as an int, not a date type. The value is stored and parcelled exactly as given, with no
     * format or range check.
     */
    private int departuteDate;
    private String webTicketId;
    private String  train;

    public ThePrintedPassbook(int departuteDate, String webTicketId, String train) {
        this.departuteDate = departuteDate;
        this.webTicketId = webTicketId;
        this.train = train;
    }

    /**
     * Must read departuteDate, webTicketId and train in the order writeToParcel wrote them, or the
     * values land in the wrong fields.
     */
    protected ThePrintedPassbook(Parcel in) {
        departuteDate=in.readInt();
        webTicketId=in.readString();
        train=in.readString();
    }
    /**
     * Android finds CREATOR by name when it unparcels this type. newArray returns null-filled
     * slots.
     */
    public static final Creator<ThePrintedPassbook> CREATOR = new Creator<ThePrintedPassbook>() {
        @Override
        public ThePrintedPassbook createFromParcel(Parcel in) {
            return new ThePrintedPassbook(in);
        }

        @Override
        public ThePrintedPassbook[] newArray(int size) {
            return new ThePrintedPassbook[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(departuteDate);
        dest.writeString(webTicketId);
        dest.writeString(train);

    }
    public int getDepartuteDate() {
        return departuteDate;
    }

    public void setDepartuteDate(int departuteDate) {
        this.departuteDate = departuteDate;
    }

    public String getWebTicketId() {
        return webTicketId;
    }

    public void setWebTicketId(String webTicketId) {
        this.webTicketId = webTicketId;
    }

    public String getTrain() {
        return train;
    }

    public void setTrain(String train) {
        this.train = train;
    }
}
