/*
 * Abstract base for analytics trackers. Each tracker keeps the fixed tag it was built with and
 * must implement the three callbacks for sale, button and list-item events.
 */
package de.rendavia.mticket.tracking;

import java.math.BigDecimal;

/**
 * Base class for trackers, identified by a tag.
 */
public abstract class Tracker {

    private final String mTag;

    public Tracker(String tag) {
        mTag = tag;
    }

    public final String getTag() {
        return mTag;
    }

    public abstract void trackSaleEvent(String fromLabel, BigDecimal price);

    public abstract void trackButtonEvent(String buttonName);

    public abstract void trackListItemEvent(String listName, String itemName);

}
