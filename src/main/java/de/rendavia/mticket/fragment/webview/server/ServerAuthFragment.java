/*
 * Runs a server's browser-based authorization by loading the server's auth URI and watching for
 * its done URI. When the done URI is reached, query parameters named by the server are copied into
 * a result Intent with the server id, request code and optional error fields. That Intent is
 * delivered as RESULT_OK before the fragment pops itself. The server travels as a parcelable
 * argument and is read back in onCreate, which must have run before createWebViewClient uses it.
 * Back presses leave through closeFragment without delivering a result.
 */
package de.rendavia.mticket.fragment.webview.server;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebViewClient;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.tconnect.TConnectServerDao;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.fragment.webview.done.DoneUrlWebViewClient;
import de.rendavia.mticket.model.tconnect.TConnectServer;

import java.net.URI;

public class ServerAuthFragment extends BaseWebFragment implements DoneUrlWebViewClient.OnDoneUrlListener {

    private static final String TAG = ServerAuthFragment.class.getSimpleName();
    private static final String ARG_SERVER = ServerAuthFragment.class.getName() + ".SERVER";

    public static final String EXTRA_SERVER_ID = ServerAuthFragment.class.getName() + ".SERVER_ID";
    public static final String EXTRA_REQUEST_CODE = ServerAuthFragment.class.getName() + ".REQUEST_CODE";
    public static final String EXTRA_ERROR = ServerAuthFragment.class.getName() + ".ERROR";
    public static final String EXTRA_ERROR_MESSAGE = ServerAuthFragment.class.getName() + ".ERROR_MESSAGE";

    private TConnectServer server;
    private DoneUrlWebViewClient client;

    public ServerAuthFragment() {
        super();
    }

    public ServerAuthFragment(TConnectServer server) {
        // The auth URI becomes the page to load, so server must be non-null here.
        super(server.getAuthUri());
        initArguments().putParcelable(ARG_SERVER, server);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        server = getArguments().getParcelable(ARG_SERVER);
    }

    @Override
    protected final WebViewClient createWebViewClient() {
        if (client == null) {
            client = new DoneUrlWebViewClient(getActivity(), server.getDoneUri(), this);
            client.setErrorListener(this);
            // The title is set only when the client is first created.
            getNavigationController().setTitle(server.getLabel());
        }

        return client;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public final void onDoneUrlReached(URI doneUri) {
        // try parsing request code
        Uri uri = Uri.parse(doneUri.toString());
        String requestCode = uri.getQueryParameter(server.getRequestCodeParam());
        // A missing code is only logged; the extra is then null and the result is still OK.
        if (requestCode == null) {
            LogCat.w(TAG, "onBrowserInteractionFinished: requestCodeParam \"" + server.getRequestCodeParam() + "\" not found in doneUri=" + doneUri);
        }

        Intent data = new Intent();
        data.putExtra(EXTRA_SERVER_ID, server.getServerId());
        data.putExtra(EXTRA_REQUEST_CODE, requestCode);

        // optional err string
        String errorParam = server.getRequestErrorParam();
        // Error extras exist only when the server names the parameter, and their value is null
        // when the URI lacks it.
        if (errorParam != null) {
            data.putExtra(EXTRA_ERROR, uri.getQueryParameter(errorParam));
        }

        // optional err msg
        String errorMessageParam = server.getRequestErrorDescParam();
        if (errorMessageParam != null) {
            data.putExtra(EXTRA_ERROR_MESSAGE, uri.getQueryParameter(errorMessageParam));
        }

        deliverResult(Activity.RESULT_OK, data);

        getEosFragmentManager().popBackStack();
    }

    @Override
    public boolean onBackPressed() {
        closeFragment();
        return true;
    }

    @Override
    protected final void closeFragment() {
        // Before popping, the stored servers are queried and the backend is shut down; no result
        // is delivered on this path.
        TConnectServerDao dao = new TConnectServerDao(getContext());
        dao.queryAll(null, true, null);

        BackendManager.getInstance();
        Backend.shutdown();

        getEosFragmentManager().popBackStack();
    }
}
