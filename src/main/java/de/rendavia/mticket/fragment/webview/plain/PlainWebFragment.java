package de.rendavia.mticket.fragment.webview.plain;

import android.webkit.WebViewClient;

import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.fragment.web.SecureWebViewClient;

/**
 * <p>
 * Plain web view fragment that does not require authentication.
 * </p>
 *
 */
public class PlainWebFragment extends BaseWebFragment {

    /**
     * Looked up by this tag is an assumption; only its declaration is shown.
     */
    public static final String TAG = PlainWebFragment.class.getSimpleName();

    private SecureWebViewClient client;

    public PlainWebFragment() {
    }

    public PlainWebFragment(String url) {
        super(url);
    }

    /**
     * Instantiates a new web view fragment.
     *
     * @param url The url to load into this fragments WebView
     */
    public PlainWebFragment(String url, String navText) {
        super(url, navText);
    }

    /**
     * Creates the SecureWebViewClient once and registers this fragment on it.
     */
    @Override
    protected final WebViewClient createWebViewClient() {
        // Created lazily and kept, so repeated calls return the same client and the error listener
        // is registered only once.
        if (client == null) {
            client = new SecureWebViewClient(getActivity());
            client.setErrorListener(this);
        }
        return client;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        // Runs after the base setup, so the headline is the title applied last.
        getNavigationController().setTitle(getHeadline());
    }
}
