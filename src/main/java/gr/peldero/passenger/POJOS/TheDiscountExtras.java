/*
 * Describes one extra tied to an ekpt value: info, typos, an isRequired flag, two labels and a
 * validator string, all stored as given. It is a Parcelable so that lists of it can travel inside
 * TheDiscounts through writeTypedList and createTypedArrayList. The Parcel constructor and
 * writeToParcel use the same order as the constructor's arguments.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

public class TheDiscountExtras implements Parcelable {
    private int ekpt;
    private String info;
    private String typos;
    /**
     * Kept as an int; this class does not interpret its value.
     */
    private int isRequired;
    private String labelEl;
    private String labelEn;
    /**
     * Held as a plain string; nothing in this class applies it to any input.
     */
    private String validator;


    public TheDiscountExtras(int ekpt, String info, String typos, int isRequired, String labelEl, String labelEn, String validator) {
        this.ekpt = ekpt;
        this.info = info;
        this.typos = typos;
        this.isRequired = isRequired;
        this.labelEl = labelEl;
        this.labelEn = labelEn;
        this.validator = validator;
    }

    /**
     * Reads an int, two strings, an int and three strings, the sequence writeToParcel writes.
     * Reordering either method alone would misalign the fields that follow.
     */
    protected TheDiscountExtras(Parcel in) {
        ekpt = in.readInt();
        info = in.readString();
        typos = in.readString();
        isRequired = in.readInt();
        labelEl = in.readString();
        labelEn = in.readString();
        validator = in.readString();
    }

    /**
     * TheDiscounts passes this field to createTypedArrayList when it reads its extras, so it must
     * stay public and static.
     */
    public static final Creator<TheDiscountExtras> CREATOR = new Creator<TheDiscountExtras>() {
        @Override
        public TheDiscountExtras createFromParcel(Parcel in) {
            return new TheDiscountExtras(in);
        }

        @Override
        public TheDiscountExtras[] newArray(int size) {
            return new TheDiscountExtras[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ekpt);
        dest.writeString(info);
        dest.writeString(typos);
        dest.writeInt(isRequired);
        dest.writeString(labelEl);
        dest.writeString(labelEn);
        dest.writeString(validator);
    }

    public int getEkpt() {
        return ekpt;
    }

    public void setEkpt(int ekpt) {
        this.ekpt = ekpt;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getTypos() {
        return typos;
    }

    public void setTypos(String typos) {
        this.typos = typos;
    }

    public int getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(int isRequired) {
        this.isRequired = isRequired;
    }

    public String getLabelEl() {
        return labelEl;
    }

    public void setLabelEl(String labelEl) {
        this.labelEl = labelEl;
    }

    public String getLabelEn() {
        return labelEn;
    }

    public void setLabelEn(String labelEn) {
        this.labelEn = labelEn;
    }

    public String getValidator() {
        return validator;
    }

    public void setValidator(String validator) {
        this.validator = validator;
    }
}
