/*
 * Holds one mail string, set only in the constructor; there is no setter.
 */
package gr.peldero.passenger.POJOS;

public class TheMailField {
    private String mail;

    public String getMail() {
        return mail;
    }

    public TheMailField(String mail) {
        this.mail = mail;
    }
}
