/*
 * Maps seat orientations to fixed integer codes, using -1 for a place that is not a seat.
 */
package gr.peldero.passenger;

public enum SeatDirection
{

    NOT_A_SEAT(-1),
    FORWARD(0),
    BACKWARD(1),
    BOTH_WAYS(2);
    private final int value;

    SeatDirection(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
