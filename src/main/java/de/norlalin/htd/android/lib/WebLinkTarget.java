/*
 * Shows a page in a fragment. The caller sets title, URL and whether to force the in-app view
 * before the fragment is shown, because onCreateView reads url when the view is built. If the page
 * is not forced and an installed app can handle the URL, that app is started instead; otherwise
 * the WebView loads it, and WebClientHelper calls back onPageLoaded to hide the progress bar.
 */
package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.util.WebClientHelper;

/**
 * Shows a web page under a title. A page not forced into the app opens in a browser when one
 * is there.
 */
public class WebLinkTarget extends BaseFragment {
    private String title = "";
    private String url = "";
    /**
     * False lets an external app take the page; LinkDialogListener sets it to true.
     */
    private boolean forceWebView = false;
    private ProgressBar progressBar;
    private WebView webView;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setForceWebView(boolean force) {
        this.forceWebView = force;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_webview, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        webView = (WebView) view.findViewById(R.id.webView1);
        WebClientHelper client = new WebClientHelper();
        // The client gets this fragment so it can reach onPageLoaded.
        client.setWebLinkTarget(this);
        webView.setWebViewClient(client);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // resolveActivity returns null when no installed app handles ACTION_VIEW for this URI, so
        // the WebView is the fallback.
        if (!forceWebView && browser.resolveActivity(inflater.getContext().getPackageManager()) != null) {
            startActivity(browser);
        } else {
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle(title);
    }

    /** The page has reached its anchor: loading is over. */
    public void onPageLoaded() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected String getScreenName() {
        return "WebLink";
    }
}
