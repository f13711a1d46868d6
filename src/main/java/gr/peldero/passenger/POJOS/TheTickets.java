/*
 * Holds one ticket record as plain mutable fields with getters and setters, and implements
 * Parcelable so instances can be passed through Android Parcels. Eight overloaded public
 * constructors each fill a different subset of fields. Fields a constructor leaves out stay null,
 * 0 or 0.0 until a setter or a Parcel read fills them. writeToParcel and the Parcel constructor
 * move every field in one fixed sequence, and CREATOR rebuilds instances through that constructor.
 * The two sequences must stay in step, because a Parcel carries values without field names.
 */
package gr.peldero.passenger.POJOS;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No constructor or setter checks its arguments, so nulls, negative ints and any double values are
 * stored exactly as given.
 */
public class TheTickets implements Parcelable {
    /**
     * Thirty string fields in one declaration. Each one is written and read through the Parcel, so
     * a field added here also needs a matching write and read at the same position in both
     * methods.
     */
    private String ddro, departDate, arriveDate, binary, webTicketID, depTime, arrTime, depStation, arrStation, seat, train, storeSeat,
            mobile, ekpt_label_el, ekpt_label_en, reservationGUID, BundleGUID, mail,
            reservation_server_id, BookedOn, status, name, redirectURL, issuingUser, paypalResponse, map, seatsAL, trainsAL, legs, PaymentDate;
    /**
     * id is set only by the five-argument constructor, and loyaltyMemberId by no constructor at
     * all. Both otherwise stay null until a setter or a Parcel read fills them.
     */
    private String id, loyaltyMemberId;
    /**
     * passengerOrder and isFinalized are each set by exactly one constructor, and isSynced by
     * none, so in most instances all three hold 0.
     */
    private int passengerOrder, isReturn, cleared, IsValidated, isSynced, ekpt, validation_code, sn, isFinalized;
    /**
     * Amount is set by five of the eight public constructors. TotalAmount is set only by the
     * longest one, so elsewhere it stays 0.0 unless setTotalAmount or a Parcel read supplies it.
     */
    private double Amount, TotalAmount;

    /**
     * No constructor sets CallbackData, so this returns null until setCallbackData runs or a
     * Parcel read restores the value.
     */
    public String getCallbackData() {
        return CallbackData;
    }

    public void setCallbackData(String callbackData) {
        // The parameter differs from the field only in the case of its first letter. The
        // unqualified name on the left therefore resolves to the field without needing this.
        CallbackData = callbackData;
    }

    /**
     * Java allows these fields to be declared after the methods that use them. In the Parcel both
     * travel right after train.
     */
    private String Digest, CallbackData;

    /**
     * Takes ekpt_label_el but no ekpt_label_en, so that label stays null here. mail, mobile, the
     * GUID fields, TotalAmount and every other field it omits keep their defaults.
     */
    public TheTickets(String reservation_server_id, String webTicketID, String issuingUser, String name, String seat, String depStation,
                      String arrStation, String ddro, String departDate, String arriveDate, String depTime, String arrTime, String train,
                      int isReturn, int sn, int ekpt, String ekpt_label_el, int validation_code, double Amount, String binary) {
        super();
        this.reservation_server_id = reservation_server_id;
        this.webTicketID = webTicketID;
        this.issuingUser = issuingUser;
        this.name = name;
        this.seat = seat;
        this.depStation = depStation;
        this.arrStation = arrStation;
        this.ddro = ddro;
        this.departDate = departDate;
        this.arriveDate = arriveDate;
        this.depTime = depTime;
        this.arrTime = arrTime;
        this.train = train;
        this.isReturn = isReturn;
        this.sn = sn;
        this.ekpt = ekpt;
        this.ekpt_label_el = ekpt_label_el;
        this.validation_code = validation_code;
        this.Amount = Amount;
        this.binary = binary;
    }

    /**
     * Same as the previous constructor, but also takes ekpt_label_en between ekpt_label_el and
     * validation_code. Both argument lists are long and mostly Strings, so an argument passed in
     * the wrong position still compiles and lands in the wrong field.
     */
    public TheTickets(String reservation_server_id, String webTicketID, String issuingUser, String name, String seat, String depStation,
                      String arrStation, String ddro, String departDate, String arriveDate, String depTime, String arrTime, String train,
                      int isReturn, int sn, int ekpt, String ekpt_label_el, String ekpt_label_en, int validation_code, double Amount, String binary) {
        super();
        this.reservation_server_id = reservation_server_id;
        this.webTicketID = webTicketID;
        this.issuingUser = issuingUser;
        this.name = name;
        this.seat = seat;
        this.depStation = depStation;
        this.arrStation = arrStation;
        this.ddro = ddro;
        this.departDate = departDate;
        this.arriveDate = arriveDate;
        this.depTime = depTime;
        this.arrTime = arrTime;
        this.train = train;
        this.isReturn = isReturn;
        this.sn = sn;
        this.ekpt = ekpt;
        this.ekpt_label_el = ekpt_label_el;
        this.ekpt_label_en = ekpt_label_en;
        this.validation_code = validation_code;
        this.Amount = Amount;
        this.binary = binary;
    }

    /**
     * Seven-value form. Arrival time, dates, identifiers and every int field stay at their
     * defaults, so getArrTime returns null and getSn returns 0 for such an instance.
     */
    public TheTickets(String name, String depStation, String arrStation, String depTime, double amount, String seat, String train) {
        super();
        this.name = name;
        this.depStation = depStation;
        this.arrStation = arrStation;
        this.depTime = depTime;
        this.Amount = amount;
        this.seat = seat;
        this.train = train;
    }

    /**
     * Starts with sn and takes the amount last. seat is not among its arguments, so getSeat
     * returns null for these instances unless setSeat is called.
     */
    public TheTickets(int sn, String issuingUser, String name, String ddro, String departDate, String arriveDate, String depStation,
                      String arrStation, String webTicketID, String train, String depTime, String arrTime, double amount) {
        super();
        this.sn = sn;
        this.issuingUser = issuingUser;
        this.name = name;
        this.ddro = ddro;
        this.departDate = departDate;
        this.arriveDate = arriveDate;
        this.depStation = depStation;
        this.arrStation = arrStation;
        this.webTicketID = webTicketID;
        this.train = train;
        this.depTime = depTime;
        this.arrTime = arrTime;
        this.Amount = amount;
    }

    /**
     * Only constructor that sets passengerOrder. It takes seat and isReturn but no identifiers or
     * amounts, so Amount stays 0.0.
     */
    public TheTickets(int passengerOrder, String name, String ddro, String departDate, String arriveDate, String depStation, String arrStation,
                      String depTime, String arrTime, String seat, String train, int isReturn) {
        super();
        this.passengerOrder = passengerOrder;
        this.name = name;
        this.ddro = ddro;
        this.departDate = departDate;
        this.arriveDate = arriveDate;
        this.depStation = depStation;
        this.arrStation = arrStation;
        this.depTime = depTime;
        this.arrTime = arrTime;
        this.seat = seat;
        this.train = train;
        this.isReturn = isReturn;
    }

    /**
     * Only constructor that sets id. Every field besides id, sn, name, departDate and train keeps
     * its default.
     */
    public TheTickets(String id, int sn, String name, String departDate, String train) {
        super();
        this.id = id;
        this.sn = sn;
        this.name = name;
        this.departDate = departDate;
        this.train = train;
    }

    /**
     * Fullest constructor, and the only one taking mail, mobile, BookedOn, TotalAmount, cleared,
     * PaymentDate, IsValidated, map or redirectURL. It still leaves storeSeat, status, seatsAL,
     * trainsAL, legs, Digest, CallbackData, id, loyaltyMemberId, passengerOrder, isSynced and
     * isFinalized at their defaults.
     */
    public TheTickets(String name, String ddro, String departDate, String arriveDate, String depStation, String arrStation, String depTime,
                      String arrTime, String seat, String train, int isReturn, String mail, int ekpt, String ekpt_label_el, String ekpt_label_en,
                      String mobile, String reservationGUID, String BundleGUID, String reservation_server_id, String webTicketID, String issuingUser,
                      String BookedOn, double Amount, double TotalAmount, int cleared, String PaymentDate, int sn, int IsValidated,
                      String paypalResponse, String map, String binary, int validation_code, String redirectURL) {
        super();
        this.name = name;
        this.ddro = ddro;
        this.departDate = departDate;
        this.arriveDate = arriveDate;
        this.depStation = depStation;
        this.arrStation = arrStation;
        this.depTime = depTime;
        this.arrTime = arrTime;
        this.seat = seat;
        this.train = train;
        this.isReturn = isReturn;
        this.mail = mail;
        this.ekpt = ekpt;
        this.ekpt_label_el = ekpt_label_el;
        this.ekpt_label_en = ekpt_label_en;
        this.mobile = mobile;
        this.reservationGUID = reservationGUID;
        this.BundleGUID = BundleGUID;
        this.reservation_server_id = reservation_server_id;
        this.webTicketID = webTicketID;
        this.issuingUser = issuingUser;
        this.BookedOn = BookedOn;
        this.Amount = Amount;
        this.TotalAmount = TotalAmount;
        this.cleared = cleared;
        this.PaymentDate = PaymentDate;
        this.sn = sn;
        this.IsValidated = IsValidated;
        this.paypalResponse = paypalResponse;
        this.map = map;
        this.binary = binary;
        this.validation_code = validation_code;
        this.redirectURL = redirectURL;
    }

    /**
     * Only constructor that sets isFinalized. Every other field stays null, 0 or 0.0.
     */
    public TheTickets(String reservation_server_id, int isFinalized) {
        super();
        this.reservation_server_id = reservation_server_id;
        this.isFinalized = isFinalized;
    }



    /**
     * Reached through CREATOR. It reads values in exactly the sequence writeToParcel wrote them,
     * because a Parcel holds no names. Reading one string too few or too many here would shift
     * every later value into the wrong field.
     */
    protected TheTickets(Parcel in) {
        webTicketID = in.readString();
        issuingUser = in.readString();
        name = in.readString();
        reservation_server_id = in.readString();
        mail = in.readString();
        ddro = in.readString();
        depStation = in.readString();
        BookedOn = in.readString();
        PaymentDate = in.readString();
        depTime = in.readString();
        arrTime = in.readString();
        status = in.readString();
        arrStation = in.readString();
        seat = in.readString();
        storeSeat = in.readString();
        train = in.readString();
        Digest = in.readString();
        CallbackData = in.readString();
        reservationGUID = in.readString();
        BundleGUID = in.readString();
        paypalResponse = in.readString();
        seatsAL = in.readString();
        trainsAL = in.readString();
        legs = in.readString();
        map = in.readString();
        redirectURL = in.readString();
        departDate = in.readString();
        arriveDate = in.readString();
        binary = in.readString();
        ekpt_label_el = in.readString();
        ekpt_label_en = in.readString();
        mobile = in.readString();
        // The int block starts after the thirty-second string. For example, if isReturn and
        // cleared were swapped here but not in writeToParcel, a ticket written with isReturn 1 and
        // cleared 0 would come back with isReturn 0 and cleared 1.
        passengerOrder = in.readInt();
        isReturn = in.readInt();
        cleared = in.readInt();
        IsValidated = in.readInt();
        isSynced = in.readInt();
        validation_code = in.readInt();
        sn = in.readInt();
        ekpt = in.readInt();
        // The two doubles follow the eight ints, read with readDouble to match the writeDouble
        // calls.
        Amount = in.readDouble();
        TotalAmount = in.readDouble();
        // id, loyaltyMemberId and isFinalized come after the doubles rather than with the other
        // strings and ints, and must be read here in that same trailing position.
        id = in.readString();
        loyaltyMemberId = in.readString();
        isFinalized = in.readInt();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(webTicketID);
        dest.writeString(issuingUser);
        dest.writeString(name);
        dest.writeString(reservation_server_id);
        dest.writeString(mail);
        dest.writeString(ddro);
        dest.writeString(depStation);
        dest.writeString(BookedOn);
        dest.writeString(PaymentDate);
        dest.writeString(depTime);
        dest.writeString(arrTime);
        dest.writeString(status);
        dest.writeString(arrStation);
        dest.writeString(seat);
        dest.writeString(storeSeat);
        dest.writeString(train);
        dest.writeString(Digest);
        dest.writeString(CallbackData);
        dest.writeString(reservationGUID);
        dest.writeString(BundleGUID);
        dest.writeString(paypalResponse);
        dest.writeString(seatsAL);
        dest.writeString(trainsAL);
        dest.writeString(legs);
        dest.writeString(map);
        dest.writeString(redirectURL);
        dest.writeString(departDate);
        dest.writeString(arriveDate);
        dest.writeString(binary);
        dest.writeString(ekpt_label_el);
        dest.writeString(ekpt_label_en);
        dest.writeString(mobile);
        dest.writeInt(passengerOrder);
        dest.writeInt(isReturn);
        dest.writeInt(cleared);
        dest.writeInt(IsValidated);
        dest.writeInt(isSynced);
        dest.writeInt(validation_code);
        dest.writeInt(sn);
        dest.writeInt(ekpt);
        dest.writeDouble(Amount);
        dest.writeDouble(TotalAmount);
        dest.writeString(id);
        dest.writeString(loyaltyMemberId);
        dest.writeInt(isFinalized);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor or other special object that the Parcel
        // would need flagged.
        return 0;
    }

    /**
     * The Parcelable contract requires a public static field named CREATOR to unmarshal instances,
     * so renaming it or making it non-static breaks reading tickets back from a Parcel.
     */
    public static final Creator<TheTickets> CREATOR = new Creator<TheTickets>() {
        @Override
        public TheTickets createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, so that constructor's read sequence
            // is the one that must match writeToParcel.
            return new TheTickets(in);
        }

        @Override
        public TheTickets[] newArray(int size) {
            // Returns an array of the requested size whose elements all start as null.
            return new TheTickets[size];
        }
    };

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getArriveDate() {
        return arriveDate;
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

    public int getEkpt() {
        return ekpt;
    }

    public void setEkpt(int ekpt) {
        this.ekpt = ekpt;
    }

    public void setArriveDate(String arriveDate) {
        this.arriveDate = arriveDate;
    }

    public String getBinary() {
        return binary;
    }

    public String getWebTicketID() {
        return webTicketID;
    }

    public void setWebTicketID(String webTicketID) {
        this.webTicketID = webTicketID;
    }

    public void setBinary(String binary) {
        this.binary = binary;
    }

    public int getValidation_code() {
        return validation_code;
    }

    public void setValidation_code(int validation_code) {
        this.validation_code = validation_code;
    }

    public String getDepartDate() {
        return departDate;
    }

    public void setDepartDate(String departDate) {
        this.departDate = departDate;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }

    public String getMap() {
        return map;
    }

    public void setMap(String map) {
        this.map = map;
    }

    public String getLegs() {
        return legs;
    }

    public void setLegs(String legs) {
        this.legs = legs;
    }

    public String getTrainsAL() {
        return trainsAL;
    }

    public void setTrainsAL(String trainsAL) {
        this.trainsAL = trainsAL;
    }

    public String getSeatsAL() {
        return seatsAL;
    }

    public void setSeatsAL(String seatsAL) {
        this.seatsAL = seatsAL;
    }

    public String getDepTime() {
        return depTime;
    }

    public void setDepTime(String depTime) {
        this.depTime = depTime;
    }

    public String getArrTime() {
        return arrTime;
    }

    public void setArrTime(String arrTime) {
        this.arrTime = arrTime;
    }

    public String getPaypalResponse() {
        return paypalResponse;
    }

    public void setPaypalResponse(String paypalResponse) {
        this.paypalResponse = paypalResponse;
    }

    /**
     * No constructor sets isSynced, so this reads 0 unless setIsSynced ran or the value came back
     * from a Parcel.
     */
    public int getIsSynced() {
        return isSynced;
    }

    public void setIsSynced(int isSynced) {
        this.isSynced = isSynced;
    }

    public String getBundleGUID() {
        return BundleGUID;
    }

    public void setBundleGUID(String bundleGUID) {
        // Assigns the capitalized field directly. The parameter name differs only in case, so
        // there is no shadowing.
        BundleGUID = bundleGUID;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getReservationGUID() {
        return reservationGUID;
    }

    public String getDdro() {
        return ddro;
    }

    public void setDdro(String ddro) {
        this.ddro = ddro;
    }

    /**
     * Digest has no constructor parameter and is filled only by setDigest or a Parcel read.
     */
    public String getDigest() {
        return Digest;
    }

    public void setDigest(String digest) {
        Digest = digest;
    }

    public String getReservation_server_id() {
        return reservation_server_id;
    }

    public void setReservation_server_id(String reservation_server_id) {
        this.reservation_server_id = reservation_server_id;
    }

    public String getBookedOn() {
        return BookedOn;
    }

    public void setBookedOn(String bookedOn) {
        BookedOn = bookedOn;
    }

    /**
     * status has no constructor parameter, so it is null until setStatus runs or a Parcel restores
     * it.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getCleared() {
        return cleared;
    }

    public void setCleared(int cleared) {
        this.cleared = cleared;
    }

    public String getPaymentDate() {
        return PaymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        PaymentDate = paymentDate;
    }

    public int getIsValidated() {
        return IsValidated;
    }

    /**
     * The parameter differs from the field IsValidated only in case, so the plain assignment
     * reaches the field.
     */
    public void setIsValidated(int isValidated) {
        IsValidated = isValidated;
    }

    public double getAmount() {
        return Amount;
    }

    /**
     * Plain assignment with no rounding or sign check, so negative or NaN amounts are stored as
     * given.
     */
    public void setAmount(double amount) {
        Amount = amount;
    }

    public double getTotalAmount() {
        return TotalAmount;
    }

    /**
     * Independent of Amount. Nothing here keeps TotalAmount equal to any sum of Amount values.
     */
    public void setTotalAmount(double totalAmount) {
        TotalAmount = totalAmount;
    }

    public void setReservationGUID(String reservationGUID) {
        this.reservationGUID = reservationGUID;
    }

    public int getPassengerOrder() {
        return passengerOrder;
    }

    public void setPassengerOrder(int passengerOrder) {
        this.passengerOrder = passengerOrder;
    }

    public int getIsReturn() {
        return isReturn;
    }

    public void setIsReturn(int isReturn) {
        this.isReturn = isReturn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDepStation() {
        return depStation;
    }

    public void setDepStation(String depStation) {
        this.depStation = depStation;
    }

    public String getArrStation() {
        return arrStation;
    }

    public void setArrStation(String arrStation) {
        this.arrStation = arrStation;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    /**
     * storeSeat is a separate field from seat. Setting one never changes the other, and both are
     * written to the Parcel.
     */
    public String getStoreSeat() {
        return storeSeat;
    }

    public void setStoreSeat(String storeSeat) {
        this.storeSeat = storeSeat;
    }

    public String getTrain() {
        return train;
    }

    public void setTrain(String train) {
        this.train = train;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * loyaltyMemberId is filled only through this setter or a Parcel read.
     */
    public String getLoyaltyMemberId() {
        return loyaltyMemberId;
    }

    public void setLoyaltyMemberId(String loyaltyMemberId) {
        this.loyaltyMemberId = loyaltyMemberId;
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    /**
     * issuingUser is set by four constructors: the two twenty-value ones, the one starting with
     * sn, and the longest.
     */
    public String getIssuingUser() {
        return issuingUser;
    }

    public void setIssuingUser(String issuingUser) {
        this.issuingUser = issuingUser;
    }
}
