/*
 * Option item that writes a mail: onAction builds a mailto intent for the receiver, adds the
 * subject and lets the user pick a mail app.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.rendavia.mticket.options.BaseOptionFragment;

/**
 * Writes an e-mail to the receiver, with the subject.
 */
public class EmailOptionItem extends BaseOptionItem {

  /**
   * Both start out empty, so an item without setReceiver still builds a mailto address, only with
   * no recipient.
   */
  private String receiver = "";
  private String subject = "";

  public EmailOptionItem(final Context context) {
    super(context);
  }

  public void setReceiver(String receiver) {
    this.receiver = receiver;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  @Override
  public void onAction(final BaseOptionFragment fragment) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", receiver, null));
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    // The item's own name serves as the chooser's title.
    fragment.startActivity(Intent.createChooser(intent, getName()));
  }
}
