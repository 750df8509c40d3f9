/*
 * Reports the type string "date" for a date option of a product.
 */
package de.rendavia.mticket.model.option;

public class DateOption extends ProductOption {

    @Override
    public String getType() {
        return "date";
    }
}
