package de.rendavia.mticket.model.info;

/**
 * The reply to saving the customer's settings.
 */
public class Settings {
}
