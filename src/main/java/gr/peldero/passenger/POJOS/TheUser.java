/*
 * Carries one user's profile, loyalty points, membership details and promo list so they can be
 * passed between Android components as a Parcelable. The constructor fills every field, and the
 * Parcel constructor rebuilds them by reading in the same order that writeToParcel writes. The
 * promo list is the only field sent through Java serialization instead of the Parcel primitives.
 * Once built, the list reference itself cannot be replaced, though its contents can still change.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Represents each user
 */
public class TheUser implements Parcelable {
    private int id;
    private String name;
    private String last_name;
    private String phone;
    private String nearest;
    private String memberId;
    private String memberValidUntil;
    private String mobile;
    private String mail;
    private int valid_points;
    private int total_points;
    private int newsletter;
    private String fatherName;
    private String adt;

    private String encrypted_password;
    private String iv;

    /**
     * The field is final and has no setter, so only the two constructors assign it. getPromos
     * hands out this same list, and callers that add to it change this user's promos.
     */
    private final ArrayList<ThePromos> promos;

    /**
     * Note that total_points comes before valid_points in the parameter list, the reverse of the
     * field and Parcel order. Callers must pass them in parameter order, or the two counts swap.
     */
    public TheUser(int id, String name, String last_name, String mobile, String mail, int total_points, int valid_points,
                   int newsletter, String fatherName, String adt, String phone, String nearest, String memberId, String memberValidUntil,
                   String encrypted_password, String iv, ArrayList<ThePromos> promos){
        this.id=id;
        this.name=name;
        this.last_name=last_name;
        this.mobile=mobile;
        this.mail=mail;
        this.valid_points=valid_points;
        this.total_points=total_points;
        this.newsletter=newsletter;
        this.fatherName=fatherName;
        this.adt=adt;
        this.phone=phone;
        this.nearest=nearest;
        this.memberId=memberId;
        this.memberValidUntil=memberValidUntil;
        this.encrypted_password=encrypted_password;
        this.iv=iv;
        this.promos=promos;
    }

    /**
     * The read order must match writeToParcel exactly: one int, four strings, three ints, eight
     * strings, then the serialized list. Shifting any read misassigns every later value.
     */
    protected TheUser(Parcel in) {
        id = in.readInt();
        name = in.readString();
        last_name = in.readString();
        mobile = in.readString();
        mail = in.readString();
        valid_points = in.readInt();
        total_points = in.readInt();
        newsletter = in.readInt();
        fatherName = in.readString();
        adt = in.readString();
        phone = in.readString();
        nearest = in.readString();
        memberId = in.readString();
        memberValidUntil = in.readString();
        encrypted_password=in.readString();
        iv=in.readString();
        // readSerializable returns a plain Serializable, so this cast is unchecked. A null list
        // written by writeSerializable comes back as null.
        promos=(ArrayList<ThePromos>)in.readSerializable();
    }

    /**
     * Everything is written with Parcel primitives except promos. That list goes through
     * writeSerializable, which needs the list and every element in it to be serializable, or
     * writing fails.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(last_name);
        dest.writeString(mobile);
        dest.writeString(mail);
        dest.writeInt(valid_points);
        dest.writeInt(total_points);
        dest.writeInt(newsletter);
        dest.writeString(fatherName);
        dest.writeString(adt);
        dest.writeString(phone);
        dest.writeString(nearest);
        dest.writeString(memberId);
        dest.writeString(memberValidUntil);
        dest.writeString(encrypted_password);
        dest.writeString(iv);
        dest.writeSerializable(promos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static field by name to recreate TheUser objects from a Parcel.
     * newArray only allocates the empty array.
     */
    public static final Creator<TheUser> CREATOR = new Creator<TheUser>() {
        @Override
        public TheUser createFromParcel(Parcel in) {
            return new TheUser(in);
        }

        @Override
        public TheUser[] newArray(int size) {
            return new TheUser[size];
        }
    };

    public ArrayList<ThePromos> getPromos() {
        return promos;
    }

    /**
     * encrypted_password and iv have getters but no setters, so after construction they change
     * only by building a new object.
     */
    public String getEncrypted_password() {
        return encrypted_password;
    }

    public String getIv() {
        return iv;
    }

    public String getNearest() {
        return nearest;
    }

    public void setNearest(String nearest) {
        this.nearest = nearest;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberValidUntil() {
        return memberValidUntil;
    }

    public void setMemberValidUntil(String memberValidUntil) {
        this.memberValidUntil = memberValidUntil;
    }

    public String getAdt() {
        return adt;
    }

    public String getPhone() {
        return phone;
    }

    public void setAdt(String adt) {
        this.adt = adt;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getNewsletter() {
        return newsletter;
    }

    public void setNewsletter(int newsletter) {
        this.newsletter = newsletter;
    }

    public String getFatherName() {
        return fatherName;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public int getValid_points() {
        return valid_points;
    }

    public void setValid_points(int valid_points) {
        this.valid_points = valid_points;
    }

    public int getTotal_points() {
        return total_points;
    }

    public void setTotal_points(int total_points) {
        this.total_points = total_points;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
