package de.rendavia.mticket.view;

/**
 * A view that holds something running (an animation, a timer) until it is released.
 */
public interface Releasable {

    void release();
}
