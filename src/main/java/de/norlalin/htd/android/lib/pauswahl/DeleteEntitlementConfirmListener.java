/*
 * Answers the delete confirm dialog that DeleteRequestListener opens, and sends the delete request
 * only on the positive button.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.UrlUtil;

class DeleteEntitlementConfirmListener implements DialogInterface.OnClickListener {
    final DeleteRequestListener parent;

    DeleteEntitlementConfirmListener(DeleteRequestListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String url;
        // Other buttons only dismiss.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // Header and server URL both come from the fragment reached through the parent
            // listener's owner.
            String header = parent.owner.buildEntitlementRequest();
            url = UrlUtil.getServerUrl(parent.owner.getContext());
            DownloadProcessStarter.start(parent.owner, parent.owner.getContext(), "web.DeleteEntitlementProcess", header, null, url, null, true, false, true, false);
        }

        // Dismissal runs after the request is started, and it is the only step for any other
        // button.
        dialog.dismiss();
    }
}
