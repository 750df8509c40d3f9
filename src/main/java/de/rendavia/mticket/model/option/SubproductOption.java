/*
 * Reports the type string "subproduct" for a sub product option.
 */
package de.rendavia.mticket.model.option;

public class SubproductOption extends ProductOption {

    @Override
    public String getType() {
        return "subproduct";
    }
}
