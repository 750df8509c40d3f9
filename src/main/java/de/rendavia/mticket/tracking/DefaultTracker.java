/*
 * A singleton Tracker constructed with "default" that records sale, button and list-item events
 * only as info log lines under its tag.
 */
package de.rendavia.mticket.tracking;

import de.rendavia.mticket.common.LogCat;

import java.math.BigDecimal;

/**
 * The tracker of every backend: it writes the events to the library's log.
 */
public final class DefaultTracker extends Tracker {

    public static final DefaultTracker INSTANCE = new DefaultTracker();

    /**
     * Private, so INSTANCE is the only instance; "default" is handed to the Tracker constructor.
     */
    private DefaultTracker() {
        super("default");
    }

    @Override
    public void trackSaleEvent(String fromLabel, BigDecimal price) {
        LogCat.i(getTag(), "sale " + fromLabel + " " + price);
    }

    @Override
    public void trackButtonEvent(String buttonName) {
        LogCat.i(getTag(), "button " + buttonName);
    }

    @Override
    public void trackListItemEvent(String listName, String itemName) {
        LogCat.i(getTag(), "list item " + listName + " " + itemName);
    }
}
