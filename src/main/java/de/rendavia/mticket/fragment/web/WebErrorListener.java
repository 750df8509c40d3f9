package de.rendavia.mticket.fragment.web;

/**
 * Receives load error codes from a web client.
 */
public interface WebErrorListener {

    /**
     * A Listener interface to trigger an action when the client throws a
     * error.
     *
     * @param errorCode given by the error client
     */
    void onWebError(final int errorCode);

}
