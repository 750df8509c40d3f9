/*
 * Asks the user to confirm a revoke. Once confirmed, it dispatches the "tconnect_revoke" field
 * action through the field's item view and marks the next JSON write to carry a revoke value. The
 * boolean flag links the dialog callback to putJsonValue: the positive button raises it, the
 * negative button clears it, and one write consumes it.
 */
package de.rendavia.mticket.view.action;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.FieldView;
import de.rentero.mobile.android.R;

public class RevokeAction extends FieldAction {

    private static final String TAG = RevokeAction.class.getSimpleName();
    // set once the user confirmed the revoke dialog, consumed by putJsonValue()
    private boolean revoking;

    @Override
    public final void onClick(final FieldView fieldView) {
        LogCat.v(TAG, "onClick(): viewType=" + fieldView);

        final AlertDialog.Builder builder = new AlertDialog.Builder(fieldView.getContext());
        builder.setMessage(R.string.rentero_tconnect_revoke_confirmation);

        builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // The flag is set before the action is dispatched, so a putJsonValue call made
                // during or after that dispatch sees the confirmation.
                revoking = true;
                fieldView.getItemView().performFieldAction("tconnect_revoke", fieldView);
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Dismissing the dialog in any other way leaves the flag as it was.
                revoking = false;
            }
        });

        AlertDialog deleteDialog = builder.create();
        deleteDialog.show();
    }

    @Override
    public final void putJsonValue(final FieldView fieldView, final JsonObject json, final boolean ignoreLocalErrors, final boolean forFavourite) {

        LogCat.v(TAG, "putJsonValue(): viewType=" + fieldView + " json=" + json + " ignoreLocalErrors" + ignoreLocalErrors + " forFavourite=" + forFavourite);
        LogCat.v(TAG, "putJsonValue() mRevoking=" + revoking);

        // This writes once per confirmation: the flag is reset right after, so a later write with
        // no new confirmation adds nothing to the JSON.
        if (revoking) {
            fieldView.putValue(json, "revoke");
            revoking = false;
        }
    }
}
