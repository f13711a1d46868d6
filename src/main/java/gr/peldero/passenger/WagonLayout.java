/*
 * Codes for wagon layout cells, each with the int that getValue returns, from SEAT_UNSAFE 3 down
 * to TABLE -2.
 */
package gr.peldero.passenger;

/**
 * Wagon layout enums for availability
 */
public enum WagonLayout {
    SEAT_UNSAFE(3),
    SEAT_SUGGESTED(2),
    SEAT_AVAILABLE(1),
    SEAT_NOT_AVAILABLE(0),
    CORRIDOR(-1),
    TABLE(-2);

    private final int value;

    WagonLayout(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
