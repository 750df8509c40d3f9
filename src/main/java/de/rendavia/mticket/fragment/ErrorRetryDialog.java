/*
 * Handles a failed purchase request. It first tells the listener the purchase was cancelled, then
 * either shows a retry dialog that cannot be cancelled or passes the error on to the listener. The
 * dialog uses this object as its button listener, so a click comes back to onClick. There the
 * listener is asked either to retry the purchase or to clear the cart. The retryPending flag links
 * the two paths: once the user picks retry, later errors show the dialog again whatever their
 * status code.
 */
package de.rendavia.mticket.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.ticketkauf.callback.AsyncCallbackHost;
import de.rentero.mobile.android.R;

public class ErrorRetryDialog implements DialogInterface.OnClickListener, AsyncCallbackHost.ResultCallback {
    private static final String TAG = ErrorRetryDialog.class.getSimpleName();
    private final CheckoutHost listener;
    private AlertDialog dialog;
    private final Context context;

    public ErrorRetryDialog(Context context, CheckoutHost listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Set only in onClick when retry is chosen and not cleared anywhere in the shown code, so from
     * then on every error reaches the dialog.
     */
    private boolean retryPending = false;

    @Override
    public void onErrorOccured(HttpResponseStatus error) {
        // onPurchaseCancelled fires first for every error, before the dialog is shown or the error is routed.
        if (this.listener != null) {
            this.listener.onPurchaseCancelled();
        }
        if (this.retryPending) {
            showRetryDialog();
            return;
        }
        // Only codes 1, 3 and 500 offer a retry. Any other code goes to onRequestError, or is
        // dropped when there is no listener.
        switch (error.getStatusCode()) {
            case 1:
            case 3:
            case 500:
                showRetryDialog();
                return;
            default:
                if (this.listener != null) {
                    this.listener.onRequestError(error);
                    return;
                }
                return;
        }
    }

    private void showRetryDialog() {
        String title = this.context.getString(R.string.error_network_unreachable_title);
        String message = this.context.getString(R.string.error_network_buy_timeout);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.error_network_buy_timeout_retry, this);
        builder.setNegativeButton(R.string.error_network_buy_timeout_cancel, this);
        // Without cancel, back and outside touches cannot close the dialog, so the user must pick
        // one of the two buttons.
        builder.setCancelable(false);
        // Keeps the dialog so onClick can dismiss it and isDialogShowing can query it; a second
        // call replaces the reference.
        this.dialog = builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.dismiss();
        if (this.listener != null) {
            switch (which) {
                // -1 is the positive (retry) button. The negative button and any other value fall
                // to the cart-clearing branch.
                case -1:
                    this.retryPending = true;
                    this.listener.onBuyRetry();
                    return;
                default:
                    this.listener.onCartCleared();
                    return;
            }
        }
    }

    public final boolean isDialogShowing() {
        return this.dialog != null && this.dialog.isShowing();
    }
}
