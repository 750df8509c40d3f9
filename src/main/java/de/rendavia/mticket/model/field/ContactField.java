package de.rendavia.mticket.model.field;

/**
 * A form field that contact data can fill, named by its group and field name.
 */
public interface ContactField {

    String getCategory();

    String getName();
}
