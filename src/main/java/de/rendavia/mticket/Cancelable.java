/*
 * Declares an operation that can be stopped and asked whether it was.
 */
package de.rendavia.mticket;

public interface Cancelable {

    void cancel();

    boolean isCancelled();
}
