/*
 * Shows ticketing account pages (registration, account editing, forgotten password, payment method
 * change) in a WebView and watches the page's navigations to learn when a flow has ended. The
 * "Action" argument picks both the start URL and the toolbar title. A custom WebViewClient reads
 * "step=" query parameters. On a finishing step it may reset the stored user data through
 * MentzTicketingManager, shows a hint dialog and then goes back; on a cancel step it goes back at
 * once. On destroy all WebView cookies are removed.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;

public class MentzTicketingWebViewFragment extends MdvFragment {
    private static final String LOG_TAG = "MentzTicketingWebViewFragment";

    /**
     * The allowed values of the "Action" argument; onCreateView and onResume compare against these
     * four.
     */
    public static final String ACTION_REGISTER = "Register";
    public static final String ACTION_EDITACCOUNT = "EditAccount";
    public static final String ACTION_FORGOTPASSWORD = "ForgotPassword";
    public static final String ACTION_CHANGEPAYMENTMETHOD = "ChangePaymentMethod";

    private Toolbar toolbar;

    private LinearLayout rootView;

    private WebView webView;

    private MentzTicketingManager ticketingManager;

    public MentzTicketingWebViewFragment() {
        sectionTag = "mentzticketingwebview";
    }

    public MentzTicketingWebViewFragment(AppFragmentController c) {
        super(c);
        sectionTag = "mentzticketingwebview";
    }

    /**
     * Any exception, for example from a null activity or an uninflated rootView, is swallowed.
     */
    public void closeSoftKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        } catch (Exception nfe) {
            // do nothing
        }
    }

    private void initLayout(LayoutInflater inflater) {
        super.initLayout();

        toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);

        webView = (WebView) rootView.findViewById(R.id.web_view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onCreateView, so the WebViewClient callbacks can reset user data.
        ticketingManager = new MentzTicketingManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The web view is set up and the first page loaded only on the first call; later calls
        // reuse rootView and only clear the toolbar container.
        if (rootView == null) {
            rootView = (LinearLayout) inflater.inflate(R.layout.fragment_mentzticketingwebview, null, false);

            initLayout(inflater);

            webView.getSettings().setJavaScriptEnabled(true);

            // "Action" must be present, or equals throws. An Action matching none of the four
            // loads no page, and the payment-method change loads the caller's "URL" argument
            // instead of a path on the base URL.
            if (getArguments().getString("Action").equals(ACTION_REGISTER))
                webView.loadUrl(AppConfig.getInstance().MentzTicketing_BaseUrl + "/customer/account/create/");
            else if (getArguments().getString("Action").equals(ACTION_EDITACCOUNT))
                webView.loadUrl(AppConfig.getInstance().MentzTicketing_BaseUrl + "/customer/account/edit/");
            else if (getArguments().getString("Action").equals(ACTION_FORGOTPASSWORD))
                webView.loadUrl(AppConfig.getInstance().MentzTicketing_BaseUrl + "/customer/account/forgotpassword/");
            else if (getArguments().getString("Action").equals(ACTION_CHANGEPAYMENTMETHOD))
                webView.loadUrl(getArguments().getString("URL"));

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    // True means the WebView does not load the url itself.
                    boolean processed = true;

                    MDVLogger.d(LOG_TAG, url);

                    // The trailing slash is dropped first so the last parameter compares exactly.
                    // For example "<base>/x?a=1&step=finished/" becomes
                    // "<base>/x?a=1&step=finished", which splits into "a=1" and "step=finished".
                    if (url.endsWith("/"))
                        url = url.substring(0, url.length() - 1);

                    String[] urlComponents = url.split("\\?");
                    if (urlComponents.length > 1) {
                        String[] urlParameters = urlComponents[1].split("&");
                        for (int i = 0; i < urlParameters.length; i++) {
                            // step=verifyemail gives its hint for any Action. step=finished and
                            // step=editPaymentSuccess set a text only when paired with the
                            // matching Action. For the edit and payment flows the user data is
                            // also reset.
                            if (urlParameters[i].equals("step=verifyemail") || urlParameters[i].equals("step=finished") || urlParameters[i].equals("step=editPaymentSuccess")) {
                                // show hint dialog
                                String infoText = null;

                                if (urlParameters[i].equals("step=verifyemail"))
                                    infoText = getContext().getResources().getString(R.string.mentzticketing_hint_verifyemail);
                                else if (urlParameters[i].equals("step=finished") && ACTION_EDITACCOUNT.equals(getArguments().getString("Action"))) {
                                    ticketingManager.resetUserData();
                                    infoText = getContext().getResources().getString(R.string.mentzticketing_hint_editaccountdone);
                                }
                                else if (urlParameters[i].equals("step=finished") && ACTION_FORGOTPASSWORD.equals(getArguments().getString("Action")))
                                    infoText = getContext().getResources().getString(R.string.mentzticketing_hint_forgotpassworddone);
                                else if (urlParameters[i].equals("step=editPaymentSuccess") && ACTION_CHANGEPAYMENTMETHOD.equals(getArguments().getString("Action"))) {
                                    ticketingManager.resetUserData();
                                    infoText = getContext().getResources().getString(R.string.mentzticketing_hint_changepaymentmethoddone);
                                }


                                // Going back waits until the user dismisses the dialog, and it is
                                // skipped if the fragment has lost its activity by then.
                                showInformationDialog(infoText, new InformationDialogListener() {
                                    @Override
                                    public void onInformationDialogDismissed() {
                                        if (getActivity() != null)
                                            getActivity().onBackPressed();
                                    }
                                });
                                return true;
                            }
                            else if (urlParameters[i].equals("step=editPaymentCancel")) {
                                if (getActivity() != null)
                                    getActivity().onBackPressed();
                                return true;
                            }
                        }
                    }

                    // The url is checked after the trailing slash has been removed. A matching
                    // link is handed to an outside app through an ACTION_VIEW intent, and
                    // processed stays true so the WebView does not open it.
                    if (AppConfig.getInstance().MentzTicketing_WebViewWhitelistForExternalLinks.contains(url)) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(myIntent);
                    }
                    else {
                        // The default WebViewClient returns false, which lets the WebView load the
                        // page itself.
                        processed = super.shouldOverrideUrlLoading(view, url);
                    }

                    return processed;
                }
            });
        }
        else {
            ((LinearLayout) getActivity().findViewById(R.id.toolbar_container)).removeAllViews();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cookies are cleared and synced when the fragment is destroyed, so a later web view does
        // not start with this session's cookies.
        android.webkit.CookieManager.getInstance().removeSessionCookie();
        android.webkit.CookieManager.getInstance().removeAllCookie();
        android.webkit.CookieSyncManager.getInstance().sync();
    }

    @Override
    public boolean onBackClick() {
        // Returns false directly, without the super call the other overrides make.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is handled as a back press.
        getActivity().onBackPressed();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title follows the same Action value as the loaded page; an Action matching no
        // constant leaves the title unchanged.
        if (getArguments().getString("Action").equals(ACTION_REGISTER))
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(I18n.get("Ticketing.Registration"));
        else if (getArguments().getString("Action").equals(ACTION_EDITACCOUNT))
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(I18n.get("Ticketing.EditUserAccount"));
        else if (getArguments().getString("Action").equals(ACTION_FORGOTPASSWORD))
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(I18n.get("Ticketing.ForgotPassword"));
        else if (getArguments().getString("Action").equals(ACTION_CHANGEPAYMENTMETHOD))
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(I18n.get("Ticketing.ChangePaymentMethod"));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onFragmentChanged() {
        super.onFragmentChanged();

        // Hides the keyboard whenever the controller changes fragments, so input opened in the web
        // form does not stay on screen.
        closeSoftKeyboard();
    }
}
