package de.rendavia.mticket.model.option;

/**
 * An option of a product selection; "type" picks the subclass (see ModelTypeDeserializer).
 */
public abstract class ProductOption {

    public abstract String getType();
}
