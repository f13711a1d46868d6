/*
 * Holds a _class string with int order and seat values, all set in the constructor and changeable
 * through the setters.
 */
package gr.peldero.passenger.POJOS;

public class TheSeatsNew {
    /**
     * Named with a leading underscore because class is a Java keyword and cannot be used as a
     * field name.
     */
    private String _class;
    private int order;
    /**
     * An int here, unlike the String seat used by TheSeats and ThePassengersSeats.
     */
    private int seat;

    public TheSeatsNew(String _class, int order, int seat) {
        this._class = _class;
        this.order = order;
        this.seat = seat;
    }

    public String get_class() {
        return _class;
    }

    public void set_class(String _class) {
        this._class = _class;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }
}
