/*
 * Builds the delete request from the fragment that DeleteConfirmListener holds, hands it to
 * DownloadProcessStarter as the named web process, then closes the dialog.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.UrlUtil;

/**
 * Second step after DeleteConfirmListener. Only the positive button sends the delete request.
 * Other buttons just close.
 */
class DeleteEntitlementListener implements DialogInterface.OnClickListener {
    final DeleteConfirmListener parent;

    DeleteEntitlementListener(DeleteConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String url;
        if(which == DialogInterface.BUTTON_POSITIVE) {
            String header = parent.owner.buildEntitlementRequest();
            url = UrlUtil.getServerUrl(parent.owner.getContext());
            // The fragment serves both as the caller and, through getContext, as the context, and
            // the header goes in as built along with the server URL.
            DownloadProcessStarter.start(parent.owner, parent.owner.getContext(), "web.DeleteEntitlementProcess", header, null, url, null, true, false, true, false);
        }

        dialog.dismiss();
    }
}
