/*
 * Describes one seat by its seat string plus availability, direction and isSelected ints. Every
 * field has a setter, so a seat's state can be changed after it is built.
 */
package gr.peldero.passenger.POJOS;

public class TheSeats {
    private String seat;
    private int availability;
    private int direction;
    /**
     * An int, not a boolean, so any value can be stored. The class attaches no meaning to specific
     * numbers.
     */
    private int isSelected;

    /**
     * Leaves isSelected at its default of 0. Use the four-argument constructor to set it
     * explicitly.
     */
    public TheSeats(String seat, int availability, int direction) {
        this.seat = seat;
        this.availability = availability;
        this.direction = direction;
    }

    public TheSeats(String seat, int availability, int direction, int isSelected) {
        this.seat = seat;
        this.availability = availability;
        this.direction = direction;
        this.isSelected = isSelected;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(int isSelected) {
        this.isSelected = isSelected;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }
}
