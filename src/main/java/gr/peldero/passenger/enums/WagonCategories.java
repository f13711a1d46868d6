/*
 * Pairs each wagon category constant with a lowercase string key, which getCategory returns.
 */
package gr.peldero.passenger.enums;

public enum WagonCategories {

    ENGINE("engine"), RAILCAR("railcar"), BUS("bus"), PSG("psg"), CANTEEN("canteen"), FREIGHT("freight");

    private final String category;

    WagonCategories(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
