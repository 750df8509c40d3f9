/*
 * Shows the card payment page for the selection's current ticket in a WebView. The page address is
 * built once, when the view is created, so a ticket chosen later needs a new view.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.norlalin.htd.android.lib.util.AppConfig2;
import de.norlalin.htd.android.lib.util.WebClientHelper;

/**
 * Card payment: the payment provider's page for the chosen ticket, in the app.
 */
public class CcdFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_webview, container, false);
        WebView webView = (WebView) view.findViewById(R.id.webView1);
        webView.setWebViewClient(new WebClientHelper());
        // A server address ending in /dataportal becomes one ending in /payment. The configured
        // kvp id and the ticket are added as query parameters, with the ticket escaped by
        // Uri.encode, so a space becomes %20.
        webView.loadUrl(AppHelper.getServerUrl().replace("/dataportal", "/payment") + "?kvp=" + AppConfig2.kvpId
                + "&ticket=" + android.net.Uri.encode(AppHelper.getSelection().getCurrentTicket()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle(getString(R.string.frag_title_bez_waehlen));
    }

    @Override
    protected String getScreenName() {
        return "Kreditkarte";
    }
}
