/*
 * Shows a web page through the base web fragment and closes itself once a watched done URL is
 * reached, popping the back stack and delivering RESULT_OK without data. The done URL and
 * authentication flag are stored in the arguments bundle so they survive re-creation; onCreate
 * reads the flag back, defaulting to true. A single DoneUrlWebViewClient reports the done URL
 * through onDoneUrlReached, and onDestroy marks it done so no report arrives afterwards.
 */
package de.rendavia.mticket.fragment.webview.done;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebViewClient;

import de.rendavia.mticket.fragment.web.BaseWebFragment;

import java.net.URI;

/**
 * WebView fragment that watches for a "done" URL.
 * <p>
 * After loading the "done" URL, it finishes itself and delivers an OK result.
 */
public class DoneUrlFragment extends BaseWebFragment implements DoneUrlWebViewClient.OnDoneUrlListener {

    public static final String TAG = DoneUrlFragment.class.getSimpleName();

    private boolean authRequired = true;

    private DoneUrlWebViewClient client;

    public DoneUrlFragment() {
        super();
    }

    public DoneUrlFragment(String url, String doneUrl, String navText, boolean authRequired) {
        super(url, navText);

        if (url == null) {
            throw new NullPointerException("url");
        }
        if (doneUrl == null) {
            throw new NullPointerException("doneUrl");
        }
        // These keys must match those read in createWebViewClient and onCreate.
        initArguments().putString("done_url", doneUrl);
        initArguments().putBoolean("auth_required", authRequired);
    }

    @Override
    public void onDestroy() {
        if (client != null) {
            client.markDone();
        }
        super.onDestroy();
    }

    /**
     * Creates the DoneUrlWebViewClient once and registers this fragment on it.
     */
    @Override
    protected final WebViewClient createWebViewClient() {
        // Created lazily and kept, so repeated calls return the same client with its done state.
        if (client == null) {
            client = new DoneUrlWebViewClient(getActivity(), getArguments().getString("done_url"), this);
            client.setErrorListener(this);
        }
        return client;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authRequired = getArguments().getBoolean("auth_required", true);
    }

    @Override
    public boolean isAuthenticationRequired() {
        return authRequired;
    }


    @Override
    public final void onDoneUrlReached(URI doneUri) {
        getEosFragmentManager().popBackStack();
        deliverResult(Activity.RESULT_OK, null);
    }
}
