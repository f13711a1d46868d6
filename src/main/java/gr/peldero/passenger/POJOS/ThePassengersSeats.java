/*
 * Pairs a wagon string with a seat string. Both are set in the constructor and can be replaced
 * through the setters.
 */
package gr.peldero.passenger.POJOS;

public class ThePassengersSeats {
    public ThePassengersSeats(String wagon, String seat) {
        this.wagon = wagon;
        this.seat = seat;
    }

    public String getWagon() {
        return wagon;
    }

    public void setWagon(String wagon) {
        this.wagon = wagon;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    private String wagon;
    private String seat;
}
