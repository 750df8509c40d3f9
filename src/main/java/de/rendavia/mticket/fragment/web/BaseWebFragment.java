/*
 * Base for fragments that show a single page in a WebView, with the URL and headline carried in
 * the arguments bundle that the constructors fill. onCreateView requires the "redirect_url"
 * argument. It configures the view with the client from the subclass's createWebViewClient and
 * with a progress client that drives the navigation bar's loading indicator, then either restores
 * saved state or loads the URL. While started, the fragment is registered as the activity's
 * back-press listener, so back steps through web history before leaving. Form data and HTTP auth
 * credentials are cleared when the view is destroyed. Host lookup, connect and timeout errors
 * reported through onWebError go back a page or close the fragment, then show an error dialog.
 */
package de.rendavia.mticket.fragment.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.DialogFactory;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rentero.mobile.android.R;

public abstract class BaseWebFragment extends BaseFragment implements View.OnTouchListener,
        RenteroActivity.OnBackPressedListener, WebErrorListener {

    public static final String LOG_TAG = BaseWebFragment.class.getSimpleName();

    /**
     * Assigned in onCreateView and null before that; goBackIfPossible and onDestroyView check for
     * null.
     */
    private WebView webView;

    /**
     * A public no-argument constructor lets the framework recreate the fragment, which then reads
     * its settings back from the restored arguments.
     */
    public BaseWebFragment() {

    }

    /**
     * Constructor to show the website
     *
     * @param redirectUrl where to redirect the browser
     */
    public BaseWebFragment(String redirectUrl) {
        // Stores an empty headline, so getHeadline returns "" for fragments built this way.
        this(redirectUrl, "");
    }

    /**
     * Constructor to show the website.
     *
     * @param redirectUrl where to redirect the browser
     * @param headline    string to be displayed in the header
     */
    public BaseWebFragment(String redirectUrl, String headline) {
        // The values live in the arguments bundle rather than in fields, so they survive the
        // fragment being recreated.
        final Bundle args = initArguments();
        args.putString("redirect_url", redirectUrl);
        args.putString("headline", headline);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final LinearLayout webViewRoot = (LinearLayout) inflater.inflate(R.layout.fragment_view_web,
                container, false);

        webView = (WebView) webViewRoot.findViewById(R.id.rentero_webview);

        final String url;
        // Without a redirect URL there is nothing to show, so creation stops with a
        // RuntimeException.
        if (hasArguments() && getArguments().containsKey("redirect_url")) {
            url = getArguments().getString("redirect_url");
        } else {
            throw new RuntimeException(
                    "No Argument 'URL' found! You have to provide this argument here.");
        }

        if (webView != null) {
            webView.setWebViewClient(createWebViewClient());
            webView.setWebChromeClient(new ProgressWebChromeClient());
            webView.setOnTouchListener(BaseWebFragment.this);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // The app cache is turned off and JavaScript is turned on. The three zoom flags below
            // all follow isZoomEnabled, so one "zoom_enabled" argument switches them together.
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(isZoomEnabled());
            webView.getSettings().setSupportZoom(isZoomEnabled());
            webView.getSettings().setUseWideViewPort(isZoomEnabled());
            webView.getSettings().setDefaultZoom(getZoomDensity());
            // The WebView does not save form data, and on API levels below 18 it does not save
            // passwords either. onDestroyView clears whatever the WebView database still holds.
            webView.getSettings().setSaveFormData(false);
            if (Build.VERSION.SDK_INT < 18) {
                webView.getSettings().setSavePassword(false);
            }
        }

        // After recreation, the history and current page come from the saved bundle instead of
        // reloading the start URL over them.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(url);
        }

        return webViewRoot;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so back presses reach this fragment only
        // while it is started.
        mActivity.setLocalOnBackPressedListener(BaseWebFragment.this);
    }

    @Override
    public void onStop() {
        mActivity.unsetLocalOnBackPressedListener(BaseWebFragment.this);

        super.onStop();
    }

    @SuppressLint("NewApi")
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        LogCat.v(LOG_TAG, "onSaveInstanceState");

        // Writes the WebView history into the same bundle that onCreateView hands to restoreState.
        webView.saveState(outState);
        // CookieManager.flush() is only available on Android 5.0+
        if (Build.VERSION.SDK_INT >= 21) {
            // flush writes in-memory cookies to persistent storage, so they are kept if the
            // process ends after state is saved.
            CookieManager.getInstance().flush();
        }
    }

    @Override
    public void onDestroyView() {

        final WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(getActivity());
        if (webViewDatabase != null) {

            // Each store is checked before it is cleared; the username/password store is cleared
            // only below API 18, matching the setSavePassword guard.
            if (webViewDatabase.hasFormData()) {
                webViewDatabase.clearFormData();
            }
            if (webViewDatabase.hasHttpAuthUsernamePassword()) {
                webViewDatabase.clearHttpAuthUsernamePassword();
            }
            if ((Build.VERSION.SDK_INT < 18) && webViewDatabase.hasUsernamePassword()) {
                webViewDatabase.clearUsernamePassword();
            }

        }
        if (webView != null) {
            // Stops any load still in progress before the view hierarchy is torn down.
            webView.stopLoading();
        }

        super.onDestroyView();

    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // Focus is requested on press and release so a tapped form field can take keyboard
                // input. Returning false leaves the touch to the WebView's own handling.
                if (v != null && !v.hasFocus()) {
                    v.requestFocus();
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when web history consumed the back press, and false so the activity handles
        // it otherwise.
        return goBackIfPossible();
    }

    /**
     * If it's possible to navigate backwards in web history, then navigate. Returns
     * {@code true} if web history was navigated back.
     *
     * @return true or false accordingly
     */
    private boolean goBackIfPossible() {
        boolean result = false;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            result = true;
        }
        return result;
    }

    protected void closeFragment() {
        getEosFragmentManager().popBackStack();
    }

    /**
     * Sets the headline and the navigation settings.
     */
    @Override
    protected void setupNavigation() {
        // The title comes from the "headline" argument, and is empty when none was given.
        getNavigationController().setTitle(getHeadline());
        getNavigationController().refresh();
    }

    protected final String getHeadline() {
        // Returns "" both when the argument is missing and when it was stored as null.
        if (hasArguments() && getArguments().containsKey("headline")
                && getArguments().getString("headline") != null) {
            return getArguments().getString("headline");
        } else {
            return "";
        }
    }

    /**
     * Example: a "zoom_density" of "FAR" yields FAR. A name that matches no constant makes valueOf
     * throw and falls back to MEDIUM, and so does a null value or a missing key.
     */
    private WebSettings.ZoomDensity getZoomDensity() {
        WebSettings.ZoomDensity zoomDensity;

        try {
            zoomDensity = WebSettings.ZoomDensity.MEDIUM;
            if (hasArguments() && getArguments().containsKey("zoom_density")) {
                zoomDensity = WebSettings.ZoomDensity
                        .valueOf(getArguments().getString("zoom_density"));
            }
        } catch (Exception e) {
            zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        }

        return zoomDensity;
    }

    private boolean isZoomEnabled() {
        // Defaults to true when there are no arguments or no key, so only an explicit false turns
        // zoom off.
        return (hasArguments() && getArguments().containsKey("zoom_enabled"))
                ? getArguments().getBoolean("zoom_enabled", true) : true;
    }

    /**
     * Called once per onCreateView, before the first page load.
     */
    protected abstract WebViewClient createWebViewClient();

    @Override
    public final void onWebError(final int errorCode) {
        // Only host lookup, connect and timeout errors are handled; every other code is ignored.
        switch (errorCode) {

            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_TIMEOUT:
                // Goes back a page when history allows, otherwise pops the fragment. In both cases
                // the error dialog is shown afterwards, and its button only dismisses it.
                if (!goBackIfPossible()) {
                    closeFragment();
                }
                final AlertDialog.Builder builder = DialogFactory.createErrorDialog(getContext(),
                        new HttpResponseStatus(2));
                builder.setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            default:
        }
    }

    /**
     * The loading flag makes setLoading(true) fire once per load instead of on every progress step
     * below 100. For example, progress 10, 40 and 100 give setLoading(true) at 10, nothing at 40
     * and setLoading(false) at 100.
     */
    private final class ProgressWebChromeClient extends WebChromeClient {
        private long loadStartTime = 0;
        private boolean loading = false;

        @Override
        public final void onProgressChanged(final WebView view, int newProgress) {
            if (newProgress == 100) {
                getNavigationController().setLoading(false);
                System.currentTimeMillis();
                loading = false;
            } else if (!loading) {
                loadStartTime = System.currentTimeMillis();
                getNavigationController().setLoading(true);
                loading = true;
            }
        }
    }
}
