/*
 * Handles the reply to the raw POST that sends a payment's HTML form from
 * PaymentParameterFragment's action button. Only a 301 or 302 reply leads on: its Location is
 * resolved against the form URL and handed to the fragment's submitPaymentQuery, which sends the
 * query part on with the payment id. Any other HTTP error shows a dialog built from the status. A
 * plain successful reply is shown as an unknown error and written to the database log.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.mticket.AbstractRequestTask;
import de.rendavia.mticket.DialogFactory;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.repository.DatabaseLogger;
import de.rendavia.mticket.model.log.LogEntry;
import de.rendavia.mticket.request.HttpResponse2;
import de.rentero.mobile.android.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class HtmlFormSubmitTask extends AbstractRequestTask {

    /**
     * Owning fragment; each callback below reads its payment or strings, or drives its dialogs.
     */
    final PaymentParameterFragment fragment;

    HtmlFormSubmitTask(PaymentParameterFragment context, Context c) {
        super(c, null, null);
        this.fragment = context;
    }

    @Override
    protected final void onSuccess(Object response) {
        // Fehlermeldung anzeigen.
        String result = (String) response;
        String message = fragment.getString(R.string.error_unknown_error_occured);
        DialogFactory.createMessageDialog(getContext2(), message).create().show();
        // The payment id, the form URL and the raw reply go into the entry, so the failed
        // submission can be matched to its form.
        LogEntry entry = new LogEntry(LogEntry.LogLevel.LEVEL_CRITICAL, "Fehler beim Speichern des Payments " + fragment.payment.getId());
        entry.setDetails("Url:" + fragment.payment.getForm().getUrl() + "\nResponse: " + result);
        new DatabaseLogger(getContext2(), DatabaseProvider.getInstance(getContext2())).log(entry);
    }

    @Override
    protected final void handleHttpError(HttpResponse2 result) {
        // Only 301 and 302 count as a redirect here; any other code, 303 included, falls to the
        // generic error dialog.
        int statusCode = result.getStatus().getStatusCode();
        if (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            // Redirect. Hier muss der Response-Query aufgerufen werden.
            String location = result.getHeader("Location");

            // Nun anhand der Ausgelesenen Daten den Request ausfuehren.
            try {
                // A relative Location is resolved against the form URL. A missing or unusable
                // Location ends in MalformedURLException, which is logged and shown as an error.
                URL url = new URL(new URL(fragment.payment.getForm().getUrl()), location);

                // Only the query part of this resolved URL is used by submitPaymentQuery.
                fragment.submitPaymentQuery(url);
            } catch (MalformedURLException e) {
                LogCat.e(PaymentParameterFragment.TAG, "executeHtmlFormRequest: " + e.getMessage());
                String message = fragment.getString(R.string.error_unknown_error_occured);
                DialogFactory.createMessageDialog(getContext2(), message).create().show();
            }
        } else {
            DialogFactory.createErrorDialog(getContext2(), result.getStatus()).create().show();
        }
    }

    @Override
    protected final void onReset() {
        // Hiding the dialog through the fragment also re-enables the action button that the submit
        // click disabled.
        fragment.hideProgressDialog();

        super.onReset();
    }
}
