/*
 * Pairs a train value with a ddro value in a mutable holder. The constructor sets both, setters
 * can replace either, and neither is checked for null.
 */
package gr.peldero.passenger.POJOS;

public class TheTrainAndDdro {
    private String train, ddro;

    public TheTrainAndDdro(String train, String ddro) {
        this.train = train;
        this.ddro = ddro;
    }

    public String getTrain() {
        return train;
    }

    public void setTrain(String train) {
        this.train = train;
    }

    public String getDdro() {
        return ddro;
    }

    public void setDdro(String ddro) {
        this.ddro = ddro;
    }
}
