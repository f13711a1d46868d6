/*
 * Holds one ticket record as plain fields and lets it pass between Android components as a
 * Parcelable. A caller builds it with one of the two field-by-field constructors, or Android
 * rebuilds it from a Parcel through CREATOR. Parcel values carry no names, so writeToParcel and
 * the Parcel constructor must visit the fields in the same order. binary is set by neither
 * constructor; it arrives only through setBinary or a Parcel, so it is null until one of those
 * runs. Every other field is read and changed through getters and setters that do no checks.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

public class TheAccountTickets implements Parcelable {
    /**
     * Strings copied as given with no checks, so any of them may be null; writeString and
     * readString keep a null as null across the Parcel round trip.
     */
    private String batchID, webticket_id, entry_id, serial,issuingUser;
    private String code, treno, sapo, ews, skelos, ekpt_label, ekpt_label_el,ekpt_label_en, name;
    /**
     * Amounts stored exactly as passed in. Nothing in this class combines them, so cost is not
     * derived from tanax and tafix here.
     */
    private double tanax, tafix, cost;
    /**
     * Plain int values, the two dates included, with no range applied by this class; their meaning
     * is set by the callers that fill them.
     */
    private int status, ddro, depart_date, arrival_date, with_return,clas, order, ekpt_idx;

    private String seat;

    /**
     * entry_id has no setter, so it stays fixed once a constructor or the Parcel constructor has
     * filled it.
     */
    public String getEntry_id() {
        return entry_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns null until setBinary runs or the object is read from a Parcel, because neither
     * constructor assigns binary.
     */
    public String getBinary() {
        return binary;
    }

    public void setBinary(String binary) {
        this.binary = binary;
    }

    /**
     * Although it is declared below its accessors, it is an ordinary instance field. In the Parcel
     * it is written and read between batchID and code.
     */
    private String binary;

    /**
     * code has no setter, so it changes only when a new object is built or read from a Parcel.
     */
    public String getCode() {
        return code;
    }

    public String getBatchID() {
        return batchID;
    }

    public void setBatchID(String batchID) {
        this.batchID = batchID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWebticket_id() {
        return webticket_id;
    }

    public void setWebticket_id(String webticket_id) {
        this.webticket_id = webticket_id;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getIssuingUser() {
        return issuingUser;
    }

    public void setIssuingUser(String issuingUser) {
        this.issuingUser = issuingUser;
    }

    public int getDdro() {
        return ddro;
    }

    public void setDdro(int ddro) {
        this.ddro = ddro;
    }

    public int getDepart_date() {
        return depart_date;
    }

    public void setDepart_date(int depart_date) {
        this.depart_date = depart_date;
    }

    public int getArrival_date() {
        return arrival_date;
    }

    public void setArrival_date(int arrival_date) {
        this.arrival_date = arrival_date;
    }

    public int getWith_return() {
        return with_return;
    }

    public void setWith_return(int with_return) {
        this.with_return = with_return;
    }

    public int getClas() {
        return clas;
    }

    public void setClas(int clas) {
        this.clas = clas;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public int getEkpt_idx() {
        return ekpt_idx;
    }

    public void setEkpt_idx(int ekpt_idx) {
        this.ekpt_idx = ekpt_idx;
    }

    public String getSkelos() {
        return skelos;
    }

    public void setSkelos(String skelos) {
        this.skelos = skelos;
    }

    public String getEkpt_label() {
        return ekpt_label;
    }

    public void setEkpt_label(String ekpt_label) {
        this.ekpt_label = ekpt_label;
    }

    public String getEkpt_label_el() {
        return ekpt_label_el;
    }

    public void setEkpt_label_el(String ekpt_label_el) {
        this.ekpt_label_el = ekpt_label_el;
    }

    public String getEkpt_label_en() {
        return ekpt_label_en;
    }

    public void setEkpt_label_en(String ekpt_label_en) {
        this.ekpt_label_en = ekpt_label_en;
    }

    public String getTreno() {
        return treno;
    }

    public void setTreno(String treno) {
        this.treno = treno;
    }

    public String getSapo() {
        return sapo;
    }

    public void setSapo(String sapo) {
        this.sapo = sapo;
    }

    public String getEws() {
        return ews;
    }

    public void setEws(String ews) {
        this.ews = ews;
    }

    public double getTanax() {
        return tanax;
    }

    public void setTanax(double tanax) {
        this.tanax = tanax;
    }

    public double getTafix() {
        return tafix;
    }

    public void setTafix(double tafix) {
        this.tafix = tafix;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * Full constructor: copies every argument as given, including all three label variants, and
     * leaves binary null. Its argument order differs from the Parcel order, so callers follow this
     * signature and not the order in writeToParcel.
     */
    public TheAccountTickets(String batchID, String webticket_id,String entry_id, String serial,String issuingUser, String code, String treno, int ddro, int depart_date,
                             int arrival_date, String sapo, String ews, int with_return, int clas,
                             int order, String seat, double cost, String skelos, int ekpt_idx,
                             String ekpt_label, String ekpt_label_el,String ekpt_label_en, double tanax, double tafix, String name,int status) {
        this.batchID = batchID;
        this.webticket_id = webticket_id;
        this.entry_id = entry_id;
        this.serial = serial;
        this.issuingUser = issuingUser;
        this.code = code;
        this.treno = treno;
        this.ddro = ddro;
        this.depart_date = depart_date;
        this.arrival_date = arrival_date;
        this.sapo = sapo;
        this.ews = ews;
        this.with_return = with_return;
        this.clas = clas;
        this.order = order;
        this.seat = seat;
        this.cost = cost;
        this.skelos = skelos;
        this.ekpt_idx = ekpt_idx;
        this.ekpt_label = ekpt_label;
        this.ekpt_label_el = ekpt_label_el;
        this.ekpt_label_en = ekpt_label_en;
        this.tanax = tanax;
        this.tafix = tafix;
        this.name = name;
        this.status = status;
    }
    /**
     * Same as the full constructor but without ekpt_label_el and ekpt_label_en. Those two stay
     * null, so getEkpt_label_el and getEkpt_label_en return null on an object built this way.
     * binary is also left null.
     */
    public TheAccountTickets(String batchID, String webticket_id,String entry_id, String serial, String issuingUser, String code, String treno, int ddro, int depart_date,
                             int arrival_date, String sapo, String ews, int with_return, int clas,
                             int order, String seat, double cost, String skelos, int ekpt_idx,
                             String ekpt_label, double tanax, double tafix, String name,int status) {
        this.batchID = batchID;
        this.webticket_id = webticket_id;
        this.entry_id = entry_id;
        this.serial = serial;
        this.issuingUser = issuingUser;
        this.code = code;
        this.treno = treno;
        this.ddro = ddro;
        this.depart_date = depart_date;
        this.arrival_date = arrival_date;
        this.sapo = sapo;
        this.ews = ews;
        this.with_return = with_return;
        this.clas = clas;
        this.order = order;
        this.seat = seat;
        this.cost = cost;
        this.skelos = skelos;
        this.ekpt_idx = ekpt_idx;
        this.ekpt_label = ekpt_label;
        this.tanax = tanax;
        this.tafix = tafix;
        this.name = name;
        this.status = status;
    }


    /**
     * Rebuilds a ticket by reading values in exactly the sequence writeToParcel wrote them: six
     * ints, seat, two ints, fifteen strings, then three doubles. If one method is reordered on its
     * own, every later read takes the wrong slot. For example, swapping seat and ekpt_idx only in
     * writeToParcel would make readString here consume the int written for ekpt_idx.
     */
    protected TheAccountTickets(Parcel in) {
        ddro = in.readInt();
        depart_date = in.readInt();
        arrival_date = in.readInt();
        with_return = in.readInt();
        clas = in.readInt();
        order = in.readInt();
        seat = in.readString();
        ekpt_idx = in.readInt();
        status = in.readInt();
        skelos = in.readString();
        ekpt_label = in.readString();
        ekpt_label_el = in.readString();
        ekpt_label_en = in.readString();
        treno = in.readString();
        sapo = in.readString();
        ews = in.readString();
        name = in.readString();
        batchID = in.readString();
        binary = in.readString();
        code = in.readString();
        webticket_id = in.readString();
        issuingUser = in.readString();
        serial = in.readString();
        entry_id = in.readString();
        tanax = in.readDouble();
        tafix = in.readDouble();
        cost = in.readDouble();
    }

    /**
     * Android finds this static field by name when it unparcels a ticket, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<TheAccountTickets> CREATOR = new Creator<TheAccountTickets>() {
        @Override
        public TheAccountTickets createFromParcel(Parcel in) {
            return new TheAccountTickets(in);
        }

        // Returns an array of the given size filled with nulls, for the framework to fill in.
        @Override
        public TheAccountTickets[] newArray(int size) {
            return new TheAccountTickets[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field, binary included, in the fixed order the Parcel constructor reads; flags
     * is not used. A new field needs a write here and a read at the same position in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ddro);
        dest.writeInt(depart_date);
        dest.writeInt(arrival_date);
        dest.writeInt(with_return);
        dest.writeInt(clas);
        dest.writeInt(order);
        dest.writeString(seat);
        dest.writeInt(ekpt_idx);
        dest.writeInt(status);
        dest.writeString(skelos);
        dest.writeString(ekpt_label);
        dest.writeString(ekpt_label_el);
        dest.writeString(ekpt_label_en);
        dest.writeString(treno);
        dest.writeString(sapo);
        dest.writeString(ews);
        dest.writeString(name);
        dest.writeString(batchID);
        dest.writeString(binary);
        dest.writeString(code);
        dest.writeString(webticket_id);
        dest.writeString(issuingUser);
        dest.writeString(serial);
        dest.writeString(entry_id);
        dest.writeDouble(tanax);
        dest.writeDouble(tafix);
        dest.writeDouble(cost);
    }
}
