package de.rendavia.mticket.model.booking;

public class DefaultSettings {
}
