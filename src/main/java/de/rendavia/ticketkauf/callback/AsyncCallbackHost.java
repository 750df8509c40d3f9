package de.rendavia.ticketkauf.callback;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * The callbacks a request's host offers: failed requests and rejected credentials.
 */
public interface AsyncCallbackHost {

    interface ResultCallback {
        void onErrorOccured(HttpResponseStatus status);
    }

    interface BuyCallback {
        void onUserAuthentificationWrong();
    }
}
