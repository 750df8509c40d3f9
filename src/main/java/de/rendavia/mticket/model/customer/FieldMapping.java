package de.rendavia.mticket.model.customer;

/**
 * One value of a suggestion: the field (by group and name) and the value it gets.
 */
public class FieldMapping {

    private String group;
    private String field;
    private String value;

    public String getGroup() {
        return group;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}
