package de.rendavia.mticket.model.credit;

/**
 * A credit the customer holds (e.g. rides left on a multi-ride ticket): its product, title,
 * value and description, as the ticket sync and a purchase send them.
 */
public class Ticket2 {

    private int product_id;
    private String title;
    private String value;
    private String description;

    public Ticket2(int productId, String title, String value, String description) {
        this.product_id = productId;
        this.title = title;
        this.value = value;
        this.description = description;
    }

    public int getProductId() {
        return product_id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
