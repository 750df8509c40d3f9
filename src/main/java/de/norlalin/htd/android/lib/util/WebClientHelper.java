/*
 * WebViewClient that keeps ordinary links inside the same WebView, hands links ending in ".pdf" to
 * other apps, and tells a WebLinkTarget when a page whose URL has a '#' finishes loading. It is
 * also the click listener for the confirmation dialog it opens: shouldOverrideUrlLoading stores
 * the WebView and Intent in fields, and onClick starts that Intent when the positive button of
 * that same dialog is pressed. Load errors are only logged.
 */
package de.norlalin.htd.android.lib.util;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.WebLinkTarget;

import java.util.List;

/**********************************************************************************************************************/

public class WebClientHelper extends WebViewClient implements DialogInterface.OnClickListener
{
   /**
    * Notified from onPageFinished; it may stay null, in which case nothing is notified.
    */
   private WebLinkTarget  webLinkTarget;
   /**
    * The dialog, WebView and Intent are saved between shouldOverrideUrlLoading and onClick, and
    * onClick acts only on clicks from this dialog.
    */
   private ChoiceDialog   dialog;
   private View           view;
   private Intent         intent;

   /*********************************************************************************************************************/

   public WebClientHelper()
   {
   }

   /**********************************************************************************************************************/

   @Override
   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
   {
      Log.i("HtdWebViewClient", failingUrl);
   }

   @Override
   public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm)
   {
      Log.i("HtdWebViewClient", host);
      super.onReceivedHttpAuthRequest(webView, handler, host, realm);
   }

   /**********************************************************************************************************************/

   public void setWebLinkTarget(WebLinkTarget webLinkTarget)
   {
      this.webLinkTarget = webLinkTarget;
   }

   /**********************************************************************************************************************/

   @Override
   public boolean shouldOverrideUrlLoading(WebView webView, String urlNewString)
   {
      // The check is case-sensitive, so a link ending in ".PDF" stays inside the WebView.
      if (urlNewString.endsWith(".pdf"))
      {
         // Versuchen, den Web-Browser auf einem Umweg zum Zeigen des PDF-Files
         // zu bewegen

         Intent intent = new Intent(Intent.ACTION_VIEW);

         intent.setDataAndType(Uri.parse(urlNewString), "application/pdf");

         PackageManager packageManager = webView.getContext().getPackageManager();

         // First asks whether any app handles the URL with the PDF MIME type.
         @SuppressWarnings("rawtypes") List list = packageManager.queryIntentActivities(intent, 0);

         if (list.size() > 0)
         {
            // Es wurde ein PDF-Viewer gefunden --> los geht's

            try
            {
               webView.getContext().startActivity(intent);
            }
            catch (ActivityNotFoundException ex)
            {
               ex.printStackTrace();

               Toast.makeText(
                           webView.getContext(),
                           webView.getContext().getText(R.string.err_kein_pdf_viewer),
                           Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            // setData clears the MIME type, so this second query matches handlers for the plain
            // URL, such as a browser.
            intent.setData(Uri.parse(urlNewString));

            list = packageManager.queryIntentActivities(intent, 0);

            // With exactly one handler, the user is asked first and the Intent is started from
            // onClick. With zero or several, it starts directly: the system may offer a chooser,
            // or with no handler it throws ActivityNotFoundException, which shows the no-viewer
            // toast.
            if (list.size() == 1)
            {
               this.view = webView;
               this.intent = intent;
               this.dialog = ChoiceDialog.showMessage(webView.getContext(),
                           R.string.title_open_night_timetable, R.string.msg_open_night_timetable,
                           R.string.polish_command_ok, this, true);
            }
            else
            {
               try
               {
                  webView.getContext().startActivity(intent);
               }
               catch (ActivityNotFoundException ex)
               {
                  ex.printStackTrace();

                  Toast.makeText(
                              webView.getContext(),
                              webView.getContext().getText(R.string.err_kein_pdf_viewer),
                              Toast.LENGTH_LONG).show();
               }
            }
         }
      }
      else
      {
         // Fenster mit in der App geöffnetem weiteren Link öffnen

         webView.loadUrl(urlNewString);
      }

      // Always true, because every URL is handled here, either loaded explicitly or passed to
      // another app.
      return (true);
   }

   /**********************************************************************************************************************/

   @Override
   public void onPageFinished(final WebView webView, final String url)
   {
      super.onPageFinished(webView, url);

      // Only URLs with a fragment trigger the callback, for example a URL ending in "#top".
      if (url.contains("#") && this.webLinkTarget != null)
      {
         this.webLinkTarget.onPageLoaded();
      }
   }

   /**********************************************************************************************************************/

   @Override
   public void onClick(DialogInterface dialogInterface, int whichButton)
   {
      if (dialogInterface == this.dialog)
      {
         if (whichButton == DialogInterface.BUTTON_POSITIVE)
         {
            // Both fields are set together before the dialog is shown. They are cleared after a
            // positive click, while other buttons leave them in place until the next PDF link.
            if (this.view != null && this.intent != null)
            {
               try
               {
                  this.view.getContext().startActivity(this.intent);
               }
               catch (ActivityNotFoundException ex)
               {
                  ex.printStackTrace();

                  Toast.makeText(
                              view.getContext(),
                              view.getContext().getText(R.string.err_kein_pdf_viewer),
                              Toast.LENGTH_LONG).show();
               }
            }

            this.view = null;
            this.intent = null;
         }
      }
   }

}

/**********************************************************************************************************************/
