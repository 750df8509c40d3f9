/*
 * Shows one disruption report in a WebView, loading its URL or otherwise its HTML string, with a
 * progress bar driven through ProgressChromeClient. url and htmlData are set only by the
 * deprecated constructor; the no-argument one leaves both null. Views are looked up in
 * onCreateView, loading starts in onActivityCreated, and the title given to setTitle is applied in
 * onResume.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.ausk.Disruption;
import de.norlalin.htd.android.lib.util.StringUtil;
import de.norlalin.htd.android.lib.util.WebClientHelper;

public class DisruptionWebFragment extends BaseFragment {
  /**
   * Default title, used unless setTitle is called before onResume.
   */
  private String title = "Störungsmeldung";
  private String url = null;
  private String htmlData = null;
  private ProgressBar progressBar = null;
  private WebView webView = null;
  private WebClientHelper webClient = null;

  public DisruptionWebFragment() {
  }

  @Deprecated
  public DisruptionWebFragment(Disruption d) {
    this.url = d.getUrl();
    this.htmlData = d.getHtmlData();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    final View view = inflater.inflate(R.layout.frag_webview, container, false);
    this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    this.progressBar.setMax(100);
    this.progressBar.setVisibility(View.VISIBLE);
    this.webView = (WebView) view.findViewById(R.id.webView1);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Log.i("StoerungsMeldungenWebView", "onActivityCreated");

    webClient = new WebClientHelper();
    webView.setWebChromeClient(new ProgressChromeClient(this));
    webView.setWebViewClient(webClient);
    webView.getSettings().setJavaScriptEnabled(true);

    progressBar.setProgress(0);
    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));
    // A non-empty URL wins; otherwise htmlData is loaded as UTF-8 HTML with no base URL.
    if (StringUtil.isNotEmpty(url)) {
      webView.loadUrl(url);
    }
    else {
      webView.loadDataWithBaseURL(null, htmlData,
              "text/html; charset=utf-8",
              "utf-8", null);
    }

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Log.i("StoerungsMeldungenWebView", "onAttach()");
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.v("StoerungsMeldungenWebView", "onResume");
    updateTitle(title);
  }

  public void setTitle(String t) {
    title = t;
  }
  
  @Override
  protected String getScreenName(){
    return "StoerungsMeldungenWebView";
  }

  /**
   * Receives WebView progress from 0 to 100; reaching the max of 100 set in onCreateView hides the
   * bar, and only a new onCreateView shows it again.
   */
  public void setProgress(int p) {
    this.progressBar.setProgress(p);
    if (p >= this.progressBar.getMax()) {
      this.progressBar.setVisibility(View.GONE);
    }
  }
}
