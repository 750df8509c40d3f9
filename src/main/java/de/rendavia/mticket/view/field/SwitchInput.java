package de.rendavia.mticket.view.field;

/**
 * The switch of a form (personalization): on while the ticket is for the customer.
 */
public interface SwitchInput {

    boolean isOn();
}
