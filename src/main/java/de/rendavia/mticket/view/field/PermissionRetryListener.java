/*
 * Positive-button handler for the storage-permission rationale dialog: it stores the chosen URI as
 * the field's pendingUri, which onResumeField loads next, and asks the host fragment for
 * READ_EXTERNAL_STORAGE.
 */
package de.rendavia.mticket.view.field;

import android.content.DialogInterface;
import android.net.Uri;

final class PermissionRetryListener implements DialogInterface.OnClickListener
{
    final ProfileImageField profileImageField;
    final Uri uri;

    PermissionRetryListener(ProfileImageField profileImageField, Uri uri)
    {
        this.profileImageField = profileImageField;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        this.profileImageField.pendingUri = this.uri;
        this.profileImageField.getHostFragment().notifyFieldPermissionRequired("android.permission.READ_EXTERNAL_STORAGE");
    }
}
