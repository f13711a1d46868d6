/*
 * Simple mutable pairing of a wagon string with its available-seats string. Unlike the other POJOs
 * here it is neither Parcelable nor Serializable.
 */
package gr.peldero.passenger.POJOS;

public class TheWagon {
    private String wagon,availableSeats;

    public TheWagon(String wagon, String availableSeats){
        this.wagon=wagon;
        this.availableSeats=availableSeats;
    }

    public String getWagon() {
        return wagon;
    }

    public void setWagon(String wagon) {
        this.wagon = wagon;
    }

    public String getAvailableSeats() {
        return availableSeats;
    }

    public void setAvailableSeats(String availableSeats) {
        this.availableSeats = availableSeats;
    }

}
