package com.ixvatro.common.http;

/** Hears how an HttpRequest ends; called on the request's own thread. */
public interface IHttpListener
{
    /** The request was aborted, or it failed (HttpRequest.getError tells why). */
    void onAborted(HttpRequest request);

    /** Part of the answer is there before the whole. */
    void onContentUpdate(HttpRequest request);

    /** The answer is read and parsed. */
    void onResponseReceived(HttpRequest request);
}
