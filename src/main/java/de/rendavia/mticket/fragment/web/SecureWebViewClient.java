/*
 * WebViewClient that handles special links, HTTP authentication challenges, certificate errors and
 * load errors for an embedded WebView. shouldOverrideUrlLoading blocks navigation when no network
 * is connected, turns mailto links into a send-mail chooser, consumes tel links and opens PDF
 * links through the docs.google.com viewer; any other URL loads normally. HTTP auth challenges are
 * answered from stored credentials looked up by host and realm, and certificate errors open a
 * dialog that explains the problem and can show the certificate's details. Load errors are passed,
 * after stopping the load, to the listener given to setErrorListener.
 */
package de.rendavia.mticket.fragment.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.auth.AuthCredential;
import de.rendavia.mticket.model.log.LogEntry;
import de.rendavia.mticket.repository.DatabaseLogger;
import de.rendavia.mticket.repository.auth.CredentialRepository;
import de.rentero.mobile.android.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class SecureWebViewClient extends WebViewClient implements WebErrorListener {

    private static final String LOG_TAG = SecureWebViewClient.class.getSimpleName();
    /**
     * Used for the connectivity service, string resources, the credential and log repositories,
     * the dialogs and starting the mail chooser.
     */
    final Context context;
    /**
     * Null until setErrorListener is called; while it is null, onReceivedError does nothing, not
     * even stopping the load.
     */
    private WebErrorListener errorListener;

    /**
     * This method sets a error listener to react on errors from outside
     *
     * @param errorListener to react on given error code
     */
    public final void setErrorListener(final WebErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Errors reach errorListener from onReceivedError; they never pass through this method.
     */
    @Override
    public final void onWebError(final int errorCode) {
        // Intentionally empty.
    }

    public SecureWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean b = false;

        // Applies only when the connectivity service is available. No active network, or one that
        // is not CONNECTED, silently cancels the navigation.
        if ((connectivityManager != null) && (connectivityManager.getActiveNetworkInfo() == null
                || connectivityManager.getActiveNetworkInfo()
                .getState() != NetworkInfo.State.CONNECTED)) {
            b = true;

        } else if (url.startsWith("mailto:")) {
            sendMail("receiver=" + url.substring(7, url.length()).replaceFirst("\\?", ";").replace('&', ';') + ";");
            b = true;

        } else if (url.startsWith("tel:")) {
            // TODO Option 1: DialDialog Abfrage und Anrufingsintent
            // TODO Option 2: Intent "DIAL" mit der URI (url)
            b = true;
        } else if (url.endsWith("pdf") && !url.contains("docs.google.com")) {
            // The original URL is encoded into the viewer's url parameter and loaded in the same
            // view. The viewer URL also ends in "pdf", so the docs.google.com check stops it from
            // being wrapped a second time.
            view.loadUrl("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
            b = true;
        }
        return b;
    }

    /**
     * Parses "key=value;" pairs and keeps only receiver and subject, so keys such as body are
     * dropped. A missing key leaves its value as "".
     */
    private void sendMail(String mailRequest) {
        String receiver = "";
        String subject = "";

        String[] parts = mailRequest.split(";");

        for (int i = 0; i < parts.length; i++) {
            // Only pairs that split into exactly two parts are used. "subject=" splits to one part
            // because split drops trailing empty strings, and "subject=a=b" splits to three, so
            // both are ignored.
            String[] sub = parts[i].split("=");

            if (sub.length == 2) {
                if (sub[0].equals("receiver")) {
                    receiver = sub[1];
                } else if (sub[0].equals("subject")) {
                    subject = sub[1];
                }
            }
        }

        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("text/plain");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The chooser lets the user pick which app sends the mail, with the receiver and subject
        // filled in.
        context.startActivity(Intent.createChooser(mailIntent, "Send mail..."));
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
            String realm) {

        try {
            // The host is put into a URI so that getHost strips anything after it. For example,
            // "example.org:8443" gives "example.org" for the lookup, while the realm is matched as
            // given.
            URI uri = new URI("my://" + host);
            List<AuthCredential> creds = null;
            creds = new CredentialRepository(context, DatabaseProvider.getInstance(context))
                    .findByHostAndRealm(uri.getHost(), realm);

            // When several stored credentials match, the first one in the repository's order
            // answers the challenge.
            if (creds.size() > 0) {

                AuthCredential he = creds.get(0);
                handler.proceed(he.getUsername(), he.getPassword());
            } else {
                LogCat.w(LOG_TAG, "onReceivedHttpAuthRequest: No HtaccesStorageEntry found for host "
                        + host + " with realm \"" + realm + "\"");

                // A missing credential is logged to LogCat and to the database log. The challenge
                // is then cancelled, so the page receives the authentication failure.
                LogEntry entry = new LogEntry(LogEntry.LogLevel.LEVEL_WARNING,
                        "Found no HtaccessStorageEntries");
                entry.setDetails("Found no HtaccessStorageEntries for host " + host + " with realm \""
                        + realm + "\"");
                new DatabaseLogger(context, DatabaseProvider.getInstance(context)).log(entry);

                handler.cancel();
            }

        } catch (URISyntaxException e) {
            LogCat.e(LOG_TAG, "onReceivedHttpAuthRequest: URISyntaxException" + e.getMessage());
            // A host that cannot be parsed also cancels the challenge.
            handler.cancel();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
        BackendManager.getInstance();
        Backend.getCurrent();

        // Closing the dialog and pressing its negative button both call handler.cancel. The
        // neutral button opens a details dialog instead.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.ssl_error_title)
                .setMessage(
                        context.getString(R.string.ssl_error_msg_pre) + "\n" + describeSslError(error))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                })
                .setNegativeButton(R.string.ssl_error_btn_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        }
                )
                .setNeutralButton(R.string.ssl_error_btn_neutral,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Lists the certificate's subject and issuer names and its
                                // validity period below the error description.
                                final AlertDialog.Builder inner = new AlertDialog.Builder(context);
                                inner.setTitle(R.string.ssl_cert_title);

                                final SslCertificate cert = error.getCertificate();
                                final StringBuilder msg = new StringBuilder();
                                msg.append(describeSslError(error)).append("\n");
                                msg.append(context.getString(R.string.ssl_cert_issued_to)).append("\n");
                                msg.append(context.getString(R.string.ssl_cert_issued_cname)).append("\n");
                                msg.append(cert.getIssuedTo().getCName()).append("\n");
                                msg.append(context.getString(R.string.ssl_cert_issued_oname)).append("\n");
                                msg.append(cert.getIssuedTo().getOName()).append("\n");
                                msg.append(context.getString(R.string.ssl_cert_issued_uname)).append("\n");
                                msg.append(cert.getIssuedTo().getUName()).append("\n");
                                msg.append(context.getString(R.string.ssl_cert_issued_by)).append("\n");
                                msg.append(context.getString(R.string.ssl_cert_issued_cname)).append("\n");
                                msg.append(cert.getIssuedBy().getCName()).append("\n");
                                msg.append(context.getString(R.string.ssl_cert_issued_oname)).append("\n");
                                msg.append(cert.getIssuedBy().getOName()).append("\n");
                                msg.append(context.getString(R.string.ssl_cert_issued_uname)).append("\n");
                                msg.append(cert.getIssuedBy().getUName()).append("\n");
                                msg.append(context.getString(R.string.ssl_cert_validity)).append("\n");

                                // Validity dates use the device's default locale with medium date
                                // and time styles.
                                final DateFormat dateFormat = DateFormat
                                        .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                                                Locale.getDefault());

                                msg.append(context.getString(R.string.ssl_cert_issued_at)).append("\n");
                                msg.append(dateFormat.format(cert.getValidNotBeforeDate())).append("\n");
                                msg.append(context.getString(R.string.ssl_cert_issued_until)).append("\n");
                                msg.append(dateFormat.format(cert.getValidNotAfterDate()));

                                inner.setMessage(msg.toString());
                                inner.setCancelable(true);
                                // Closing the details dialog, by cancel or by its button, shows
                                // the first dialog again from the same builder, so the user
                                // returns to the choice.
                                inner.setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                builder.show();
                                            }
                                        }
                                );
                                inner.setPositiveButton(R.string.dialog_set,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                builder.show();
                                            }
                                        }
                                );
                                inner.show();
                            }
                        }
                );
        builder.show();
    }

    private String describeSslError(final SslError error) {
        final String result;

        // Only the primary error is described. An unknown code fills the unknown-error string's
        // placeholder with its number.
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                result = context.getString(R.string.ssl_error_msg_not_yet_valid);
                break;
            case SslError.SSL_EXPIRED:
                result = context.getString(R.string.ssl_error_msg_expired);
                break;
            case SslError.SSL_IDMISMATCH:
                result = context.getString(R.string.ssl_error_msg_id_mismatch);
                break;
            case SslError.SSL_UNTRUSTED:
                result = context.getString(R.string.ssl_error_msg_untrusted);
                break;
            default:
                result = context
                        .getString(R.string.ssl_error_msg_unknown, String.valueOf(error.getPrimaryError()));
                break;
        }

        return result;
    }

    @Override
    public void onPageStarted(final WebView webView, final String url, final Bitmap favIcon) {
        CookieManager.getInstance().getCookie(url);
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
        super.onPageFinished(webView, url);
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description,
            final String failingUrl) {
        // With a listener set, the load is stopped before the listener is told, so it can go back
        // or close the view without the failed page finishing.
        if (errorListener != null) {
            view.stopLoading();
            errorListener.onWebError(errorCode);
        }
    }
}
