/*
 * Read-only holder for one promo entry: a token id, a campaign, _el and _en label and info texts,
 * a double value, a valid_until string and an is_usable int. All fields are set in the single
 * constructor and there are no setters, so an instance keeps its values for its whole life.
 */
package gr.peldero.passenger.POJOS;

public class ThePromos {
    private String token_id;
    private String campaign;
    private String label_el;
    private String label_en;
    private String info_el;
    private String info_en;
    private double value;
    /**
     * Kept as a raw string. This class does no date parsing or expiry check on it.
     */
    private String valid_until;
    /**
     * An int rather than a boolean, and the class gives no meaning to particular values.
     */
    private int is_usable;

    public ThePromos(String token_id, String campaign, String label_el, String label_en, String info_el, String info_en, double value, String valid_until, int is_usable) {
        this.token_id = token_id;
        this.campaign = campaign;
        this.label_el = label_el;
        this.label_en = label_en;
        this.info_el = info_el;
        this.info_en = info_en;
        this.value = value;
        this.valid_until = valid_until;
        this.is_usable = is_usable;
    }

    public double getValue() {
        return value;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getInfo_el() {
        return info_el;
    }

    public String getInfo_en() {
        return info_en;
    }

    public String getLabel_el() {
        return label_el;
    }

    public String getLabel_en() {
        return label_en;
    }

    public String getToken_id() {
        return token_id;
    }

    public String getValid_until() {
        return valid_until;
    }

    public int getIs_usable() {
        return is_usable;
    }
}
