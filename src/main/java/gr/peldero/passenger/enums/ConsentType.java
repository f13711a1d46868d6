/*
 * Gives each consent kind a fixed integer code, read through getType.
 */
package gr.peldero.passenger.enums;

public enum ConsentType {
    TERMS(1), PRIVACY(2), HTML(3), PDF(4);
    private final int type;

    ConsentType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
