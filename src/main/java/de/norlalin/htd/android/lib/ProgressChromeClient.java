/*
 * Forwards each WebView load-progress change to the owning DisruptionWebFragment's setProgress,
 * which moves and finally hides its bar, before the default WebChromeClient handling runs.
 */
package de.norlalin.htd.android.lib;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {

  final DisruptionWebFragment owner;

  ProgressChromeClient(DisruptionWebFragment owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onProgressChanged(WebView view, int progress) {
    owner.setProgress(progress);
    super.onProgressChanged(view, progress);
  }
}
