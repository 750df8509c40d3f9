/*
 * Fills callback URLs and a session id into a payment's field values, each only when the payment
 * declares a field of that name. done_url and cancel_url come from a single pair generated by the
 * activity, and magnes_guid comes from BrowserSessionHelper.
 */
package de.rendavia.mticket.buyticket.payment;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.UriPairs;
import de.rendavia.mticket.field.FieldUtil;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.browser.BrowserSessionHelper;

import java.util.Map;

public final class PaymentUrls {

    public static void addPaymentUrls(final RenteroActivity activity, final Payment payment, final Map<String, String> fieldValues) {
        // A null activity is rejected, while a null payment leaves the map unchanged.
        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }

        if (payment == null) {
            return;
        }

        BlockElement fieldDone = FieldUtil.findElement(payment.getFields(), "done_url");
        BlockElement fieldCancel = FieldUtil.findElement(payment.getFields(), "cancel_url");

        // The pair is generated only when at least one of the two fields exists, and only once for
        // both.
        if(fieldDone != null || fieldCancel != null) {
            UriPairs.Pair pair = activity.generateUriPair();

            if(fieldDone != null) {
                fieldValues.put("done_url", pair.done().toString());
            }

            if(fieldCancel != null) {
                fieldValues.put("cancel_url", pair.cancel().toString());
            }
        }

        if (FieldUtil.findElement(payment.getFields(), "magnes_guid") != null) {
            // init runs before the guid is read.
            BrowserSessionHelper.init();
            fieldValues.put("magnes_guid", BrowserSessionHelper.getMagnesGuid());
        }
    }
}
