/*
 * Watches a WebView's navigation for a configured done URL. shouldOverrideUrlLoading and
 * onPageStarted both test each URL with isDoneUrl; a match stops loading and calls the listener,
 * and any other URL falls to the secure base client. The doneHandled flag makes the listener fire
 * at most once, whichever callback sees the match first, and markDone lets the owner suppress it
 * entirely.
 */
package de.rendavia.mticket.fragment.webview.done;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.web.SecureWebViewClient;

import java.net.URI;

public class DoneUrlWebViewClient extends SecureWebViewClient {
    private static final String TAG = DoneUrlWebViewClient.class.getSimpleName();

    private URI doneUri;
    private OnDoneUrlListener listener;

    private boolean doneHandled = false;

    public DoneUrlWebViewClient(Context context, String doneUrl, OnDoneUrlListener listener) {
        super(context);

        this.listener = listener;
        doneUri = UriHelper.toSafeUri(doneUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogCat.v(TAG, "shouldOverrideUrlLoading url=" + url);

        boolean handled = false;

        URI currentUri = UriHelper.toSafeUri(url);
        // Returning true here keeps the WebView from loading the done URL.
        if (isDoneUrl(doneUri, currentUri)) {
            handleDoneUrl(view, currentUri);
            handled = true;
        } else {
            handled = super.shouldOverrideUrlLoading(view, url);
        }

        return handled;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogCat.v(TAG, "onPageStarted current url= " + url);
        LogCat.v(TAG, "onPageStarted done url=" + doneUri);

        URI currentUri = UriHelper.toSafeUri(url);
        if (isDoneUrl(doneUri, currentUri)) {
            handleDoneUrl(view, currentUri);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    private void handleDoneUrl(WebView view, URI currentUri) {
        LogCat.i(TAG, "handleDoneUrl");

        view.stopLoading();
        if (!doneHandled) {
            LogCat.i(TAG, "calling OnBrowserInteractionFinishedListener");
            doneHandled = true;
            listener.onDoneUrlReached(currentUri);
        }
    }

    private static boolean isDoneUrl(URI doneUri, URI currentUri) {
        // URIs match, if host, port, scheme and path match.
        if (doneUri == null || currentUri == null) {
            // If either side is null, they match only when both are.
            return doneUri == currentUri;
        }

        return stringsEqual(doneUri.getHost(), currentUri.getHost()) &&
                portOf(doneUri) == portOf(currentUri) &&
                stringsEqual(doneUri.getScheme(), currentUri.getScheme()) &&
                (doneUri.getPath() == null ?
                        currentUri.getPath() == null :
                        doneUri.getPath().equals(currentUri.getPath()));
    }

    private static boolean stringsEqual(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    /**
     * -1 marks a URI without an explicit port; schemes other than http and https keep -1.
     */
    private static int portOf(URI uri) {
        int port = uri.getPort();
        if (port == -1) {
            if ("https".equalsIgnoreCase(uri.getScheme()))
                port = 443;
            else if ("http".equalsIgnoreCase(uri.getScheme()))
                port = 80;
        }
        return port;
    }

    /**
     * Later matches still stop loading but no longer reach the listener.
     */
    public final void markDone() {
        doneHandled = true;
    }


    public interface OnDoneUrlListener {
        void onDoneUrlReached(URI doneUri);
    }

}
