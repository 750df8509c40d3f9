/*
 * Builds the library's alert dialogs from one shared builder, each with a neutral button from
 * createMessageDialog. createErrorDialog takes the title, message and action from the shop's
 * ErrorDialog in the status where it has them. Any part it lacks comes from a non-blank server
 * message or from a string chosen by status code, and all network codes share one title and text.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;

import de.rendavia.mticket.action.DialogAction;
import de.rendavia.mticket.model.dialog.ErrorDialog;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rentero.mobile.android.R;

/**
 * The library's dialogs: plain, with a message, and for a failed request (the shop's own error
 * dialog or message if it sent one, else a text for the status; a button for the shop's action).
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    public static AlertDialog.Builder createBuilder(Context context) {
        return DialogBuilderFactory.create(context);
    }

    public static AlertDialog.Builder createMessageBuilder(Context context, int messageId) {
        return createMessageDialog(context, context.getString(messageId));
    }

    public static AlertDialog.Builder createMessageDialog(Context context, CharSequence message) {
        return createBuilder(context).setMessage(message).setNeutralButton(R.string.dialog_set, null);
    }

    public static AlertDialog.Builder createErrorDialog(Context context, HttpResponseStatus status) {
        ErrorDialog shopDialog = status.getErrorDialog();
        // Each part falls back on its own, so a shop dialog with a message but no title still gets
        // the title chosen by status code.
        String title = shopDialog != null && shopDialog.getTitle() != null
                ? shopDialog.getTitle() : context.getString(getErrorTitle(status.getStatusCode()));
        // Order: the shop dialog's message, then the server message if it is not blank, then the
        // text for the status code.
        CharSequence message = shopDialog != null && shopDialog.getMessage() != null ? shopDialog.getMessage()
                : getErrorMessage(context, status.hasServerMessage() ? status.getServerMessage() : null,
                        context.getString(getErrorMessageId(status.getStatusCode())));
        AlertDialog.Builder builder = createMessageDialog(context, message).setTitle(title);
        // The action button is added only when DialogAction.create yields one; the neutral button
        // from createMessageDialog stays either way, so such a dialog has two buttons.
        DialogAction action = shopDialog != null ? DialogAction.create(context, shopDialog.getAction()) : null;
        if (action != null) {
            builder.setPositiveButton(shopDialog.getActionLabel(), action);
        }
        return builder;
    }

    /** The message if there is one, else the fallback, else the text for an unknown error. */
    public static CharSequence getErrorMessage(Context context, String message, String fallback) {
        // A message of only blanks counts as missing, so "  " falls through to the fallback.
        if (message != null && !message.trim().isEmpty()) {
            return message;
        }
        return fallback != null ? fallback : context.getString(R.string.error_unknown_error_occured);
    }

    private static int getErrorTitle(int statusCode) {
        return isNetworkError(statusCode) ? R.string.error_network_unreachable_title : R.string.error_title;
    }

    private static boolean isNetworkError(int statusCode) {
        // All codes from NETWORK_UNREACHABLE to NETWORK_NO_INTERNET, both ends included, count as
        // network errors.
        return statusCode >= HttpResponseStatus.NETWORK_UNREACHABLE && statusCode <= HttpResponseStatus.NETWORK_NO_INTERNET;
    }

    private static int getErrorMessageId(int statusCode) {
        // This check runs before the switch, so a network code never reaches the per-status cases.
        if (isNetworkError(statusCode)) {
            return R.string.error_network_unreachable;
        }
        switch (statusCode) {
            case HttpResponseStatus.UNAUTHORIZED:
                return R.string.error_authentication_failed;
            case HttpResponseStatus.NOT_FOUND:
                return R.string.error_not_found;
            case HttpResponseStatus.SYSTEM_MAINTENANCE:
                return R.string.error_maintenance;
            case HttpResponseStatus.INVALID_SIGNATURE:
                return R.string.error_invalid_signature;
            case HttpResponseStatus.OUTDATED_APP_VERSION:
                return R.string.error_outdated_app_version;
            case HttpResponseStatus.NO_USER_LOGGED_IN:
                return R.string.error_not_logged_in;
            // Any code not listed above gets the unknown-error text.
            default:
                return R.string.error_unknown_error_occured;
        }
    }
}
