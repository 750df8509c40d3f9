/*
 * Turns an HTTP 404 status into an alert that, once confirmed, takes the user back to the product
 * list. It reports whether it handled the status, so a caller can skip its own error handling. Any
 * other status, or null, is left to the caller.
 */
package de.rendavia.mticket.ui.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import de.rendavia.mticket.DialogFactory;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListPagerFragment;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rentero.mobile.android.R;

import java.net.HttpURLConnection;

/**
 * NotFoundErrorHandler intercepts some HTTP 404 responses from the server.
 */
public final class NotFoundErrorHandler {

    private Context context;
    private EosFragmentManager ticketListHost;
    private CartContextProvider ticketContext;

    public NotFoundErrorHandler(final Context ctx, final EosFragmentManager ticketListHost, final CartContextProvider ticketContext) {
        this.context = ctx;
        this.ticketListHost = ticketListHost;
        this.ticketContext = ticketContext;
    }

    /**
     * Checks the statusCode.
     *
     * @param statusCode The statusCode.
     * @return boolean if the error was handled
     */
    public boolean handleNotFound(final HttpResponseStatus statusCode) {
        boolean handledError = false;
        // A null status and every code other than 404 return false without showing anything.
        if (statusCode != null && statusCode.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            handledError = true;

            // show dialog and return to the product list
            AlertDialog.Builder builder = DialogFactory.createBuilder(context);
            // The server's own message is preferred, and the generic not-found text is used only
            // when none was sent.
            String errorMessage = statusCode.hasServerMessage() ? statusCode.getServerMessage() : context.getString(R.string.error_not_found);
            builder.setMessage(errorMessage);

            builder.setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no main fragment, the back stack is cleared, the cart reset and a new
                    // product list pager shown. With a hidden main fragment, the back stack is
                    // popped to the product list. A visible main fragment leaves navigation as it
                    // is.
                    Fragment fragment = ticketListHost.getMainFragment();
                    if (fragment == null) {
                        ticketListHost.clearBackStack();
                        BackendManager.getInstance().resetCart();
                        ticketListHost.showFragment(new ProductListPagerFragment(ticketContext), ProductListPagerFragment.TAG);
                    } else if (!fragment.isVisible()) {
                        ticketListHost.popBackStackTo(ProductListFragment.TAG);
                    }
                }
            });
            builder.create().show();
        }

        return handledError;
    }
}
