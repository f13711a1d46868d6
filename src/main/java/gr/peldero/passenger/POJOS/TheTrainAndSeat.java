/*
 * Groups an int id, seat, train and is_return for one record. The constructor sets all but order,
 * which stays null until setOrder runs. is_return has no setter, so it keeps its constructed
 * value.
 */
package gr.peldero.passenger.POJOS;

public class TheTrainAndSeat {
    private int id, is_return;
    private String seat, train, order;

    public TheTrainAndSeat(int id, String seat, String train, int is_return) {
        super();
        this.id = id;
        this.seat = seat;
        this.train = train;
        this.is_return = is_return;
    }

    public String getOrder() {
        return order;
    }
    public void setOrder(String order) {
        this.order = order;
    }

    public String getTrain() {
        return train;
    }
    public void setTrain(String train) {
        this.train = train;
    }
    public int getIs_return() {
        return is_return;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getSeat() {
        return seat;
    }
    public void setSeat(String seat) {
        this.seat = seat;
    }
}
