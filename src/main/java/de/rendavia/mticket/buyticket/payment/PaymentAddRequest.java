/*
 * Handles the backend reply to the payment query that PaymentParameterFragment.submitPaymentQuery
 * sends after an HTML form redirect. The reply takes one of three paths: field errors are shown on
 * the form; a further redirect is opened, as a plain payment redirect or, during a purchase,
 * together with the kept buy request; anything else counts as an added payment, which is reported
 * to the caller before the fragment leaves the back stack.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.content.Context;

import de.rendavia.mticket.model.payment.PaymentAddBody;
import de.rendavia.mticket.model.payment.PaymentResponse;
import de.rendavia.ticketkauf.callback.AsyncCallbackHost.BuyCallback;
import de.rendavia.ticketkauf.callback.AsyncCallbackHost.ResultCallback;

final class PaymentAddRequest extends AbstractPaymentFragment.CancelableRequest {

    final PaymentParameterFragment fragment;

    PaymentAddRequest(PaymentParameterFragment context, Context ctx, BuyCallback callback, ResultCallback resultCallback) {
        // CancelableRequest is an inner class of AbstractPaymentFragment, so the fragment is
        // passed as its enclosing instance.
        context.super(ctx, callback, resultCallback);
        this.fragment = context;
    }

    @Override
    protected final void onSuccess(Object obj) {

        PaymentResponse paymentResponse = (PaymentResponse) obj;
        // A null reply is ignored: nothing is shown or delivered.
        if (paymentResponse != null) {
            if (paymentResponse.hasFieldErrors()) {
                fragment.fieldHandler.showErrors(paymentResponse.getFieldErrors());
            } else if (paymentResponse.needsRedirect()) {
                if (!fragment.inBuy) { // Neuer Zahlungsbeleg.
                    // The redirect body is built from the payment id in the reply.
                    PaymentAddBody mPaymentAddBody = new PaymentAddBody(paymentResponse.getPaymentId());

                    fragment.openPaymentRedirect(paymentResponse.getRedirectResponse(), mPaymentAddBody);
                } else { // Falls Payment fuer einen Kauf angelegt wurde und ein Redirect noetig ist, darf der Requestpayload nicht verschwinden.

                    // Without a buy request this branch does nothing, so no redirect is opened
                    // during a purchase.
                    if(fragment.buyRequest != null) { // Darf niemals null sein !
                        fragment.handleBrowserData(paymentResponse.getRedirectResponse(), fragment.buyRequest, fragment.getConFragment());
                    }
                }
            } else {
                // The result is delivered in both modes; the confirmation dialog appears only
                // outside a purchase.
                if (!fragment.inBuy) {
                    fragment.showPaymentAddedDialog(paymentResponse.getPayment());
                }
                fragment.deliverPaymentResult(Activity.RESULT_OK, "de.rentero.mobile.android.payment.added", paymentResponse);
                fragment.getEosFragmentManager().popBackStack();
            }
        }
    }

    @Override
    protected final void onReset() {
        fragment.hideProgressDialog();

        super.onReset();
    }
}
