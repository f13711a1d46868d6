package gr.peldero.passenger.POJOS;

/**
 * Payload of a passenger row in Names when its discount category changes:
 * the category label, whether the category needs a loyalty card (hasExtra), and for such a category
 * either hideField (show the member-ID input instead of the name) or the verified name and member ID.
 */
public class TheDiscountField {
    private String discount;
    private boolean hasExtra;
    private boolean hideField;
    private String name;
    private String memberId;

    /**
     * hideField starts false, and name and memberId stay null until their setters run.
     */
    public TheDiscountField(String discount, boolean hasExtra) {
        this.discount = discount;
        this.hasExtra = hasExtra;
    }

    public String getDiscount() {
        return discount;
    }

    public boolean hasExtra() {
        return hasExtra;
    }

    /**
     * The getter has no "is" prefix. It reads the flag set by setHideField.
     */
    public boolean hideField() {
        return hideField;
    }

    public void setHideField(boolean hideField) {
        this.hideField = hideField;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }
}
