package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

/**
 * OK of a message with a link: a web link opens in the app, then the dialog closes.
 */
class LinkDialogListener implements DialogInterface.OnClickListener {
    private final BaseFragment fragment;
    private final String url;

    LinkDialogListener(BaseFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (url != null && url.startsWith("http") && which == DialogInterface.BUTTON_POSITIVE) {
            WebLinkTarget target = new WebLinkTarget();
            target.setUrl(url);
            target.setForceWebView(true);
            fragment.showFragment(target);
        }
        dialog.dismiss();
    }
}
