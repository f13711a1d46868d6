/*
 * Wraps a single passengerOrder string that is set once in the constructor and has no setter, so
 * it cannot change afterwards.
 */
package gr.peldero.passenger.POJOS;

public class ThePassengerOrderField {
    private String passengerOrder;

    public ThePassengerOrderField(String passengerOrder) {
        this.passengerOrder = passengerOrder;
    }

    public String getPassengerOrder() {
        return passengerOrder;
    }
}
