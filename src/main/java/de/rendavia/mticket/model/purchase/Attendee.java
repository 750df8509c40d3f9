package de.rendavia.mticket.model.purchase;

/**
 * A person a sub product is bought for; the form sends the attendees along with its values.
 */
public class Attendee {
}
