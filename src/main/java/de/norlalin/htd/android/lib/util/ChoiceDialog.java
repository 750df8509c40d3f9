/*
 * Builds dialogs in code instead of from layouts: a vertical layout with the message and one or
 * two buttons, or a bare list of labels. Button presses arrive in onClick, which opens an attached
 * link on the positive button. It then hands the button code to the caller's listener, or just
 * closes the dialog when there is none. List picks go to item click listeners built from the
 * entries. The progress dialog is held in one static field shared by the whole process.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.Vector;

/**
 * The library's dialogs: messages with one or two buttons, choice lists whose answer goes to a
 * {@link DialogResultListener}, and the progress dialog of a running request.
 */
public class ChoiceDialog extends Dialog implements View.OnClickListener {
    /**
     * Only one progress dialog is kept at a time; showProgress closes the previous one before
     * storing the new one.
     */
    private static Dialog progress = null;

    /**
     * Set only for list dialogs; message dialogs use buttonListener instead.
     */
    DialogResultListener listener;
    private DialogInterface.OnClickListener buttonListener;
    private CheckBox checkBox;
    /**
     * Kept only when it begins with "http"; null means the positive button opens nothing.
     */
    private String url;

    private ChoiceDialog(Context context) {
        super(context);
    }

    public boolean isChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    public static ChoiceDialog showMessage(Context context, int titleId, int messageId, int buttonId,
            DialogInterface.OnClickListener l, boolean cancelable) {
        // Both texts are resource ids, and the message gets no icon.
        return showMessage(context, context.getString(titleId), context.getString(messageId), 0, buttonId, l, cancelable);
    }

    public static ChoiceDialog showMessage(Context context, int titleId, String message, int iconId, int buttonId,
            DialogInterface.OnClickListener l, boolean cancelable) {
        return showMessage(context, context.getString(titleId), message, iconId, buttonId, l, cancelable);
    }

    public static ChoiceDialog showMessage(Context context, String title, String message, int iconId, int buttonId,
            DialogInterface.OnClickListener l, boolean cancelable) {
        return build(context, title, message, iconId, buttonId, 0, l, cancelable, null);
    }

    public static ChoiceDialog showChoice(Context context, String title, String message, int iconId, int positiveId,
            int negativeId, DialogInterface.OnClickListener l, boolean cancelable) {
        return build(context, title, message, iconId, positiveId, negativeId, l, cancelable, null);
    }

    /** A message whose link (url, or the first http link in the text when openLink) opens in the browser. */
    public static ChoiceDialog showInfo(Context context, String title, String message, int iconId, int buttonId,
            DialogInterface.OnClickListener l, boolean openLink, String url) {
        // Without an explicit url, the text from the first "http" up to the next whitespace
        // character is used, so trailing words are dropped but trailing punctuation stays.
        if (openLink && url == null && message != null && message.contains("http")) {
            url = message.substring(message.indexOf("http")).split("\\s")[0];
        }
        // The dialog is always cancelable here, and the link is dropped unless openLink is set.
        return build(context, title, message, iconId, buttonId, 0, l, true, openLink ? url : null);
    }

    private static ChoiceDialog build(Context context, String title, String message, int iconId, int positiveId,
            int negativeId, DialogInterface.OnClickListener l, boolean cancelable, String url) {
        ChoiceDialog d = new ChoiceDialog(context);
        d.setTitle(title);
        d.setCancelable(cancelable);
        d.buttonListener = l;
        d.url = url != null && url.startsWith("http") ? url : null;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 2.0 the padding is 32 px, and the icon gap is half of that,
        // 16 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(context);
        text.setId(android.R.id.message);
        text.setText(message);
        // Zero or a negative id means no icon.
        if (iconId > 0) {
            text.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            text.setCompoundDrawablePadding(pad / 2);
        }
        root.addView(text);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(android.view.Gravity.END);
        root.addView(buttons);
        // A positive button always exists; id 0 falls back to the OK label.
        addButton(d, buttons, positiveId == 0 ? R.string.polish_command_ok : positiveId, BUTTON_POSITIVE);
        // The negative button is added only when an id is given, so message dialogs have one
        // button.
        if (negativeId != 0) {
            addButton(d, buttons, negativeId, BUTTON_NEGATIVE);
        }
        d.setContentView(root);
        // Callers get the dialog already visible.
        d.show();
        return d;
    }

    private static void addButton(ChoiceDialog d, ViewGroup parent, int textId, int which) {
        Button b = new Button(d.getContext());
        b.setText(textId);
        // The tag carries the DialogInterface button code that onClick reads back.
        b.setTag(which);
        b.setId(which == BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2);
        b.setOnClickListener(d);
        parent.addView(b);
    }

    @Override
    public void onClick(View v) {
        int which = (Integer) v.getTag();
        // The link opens before the listener runs. When a listener exists, the dialog is not
        // closed here; that listener decides.
        if (which == BUTTON_POSITIVE && url != null) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        if (buttonListener != null) {
            buttonListener.onClick(this, which);
        } else {
            dismiss();
        }
    }

    /** Entries are string ids; the listener gets the position and the id of the chosen entry. */
    public static ChoiceDialog createChoiceDialog(Activity activity, int[] entries, int[] icons, String title,
            DialogResultListener l) {
        String[] labels = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            labels[i] = activity.getString(entries[i]);
        }
        // list() builds the dialog but does not show it, so the caller must call show(). It also
        // sets the list field that the next line uses.
        ChoiceDialog d = list(activity, labels, title, l);
        d.list.setOnItemClickListener(new IntItemClickListener(d, entries));
        return d;
    }

    /** The listener gets the position twice and the chosen text. */
    public static ChoiceDialog createChoiceDialog(Activity activity, String[] entries, int[] icons, String title,
            DialogResultListener l) {
        ChoiceDialog d = list(activity, entries, title, l);
        d.list.setOnItemClickListener(new StringItemClickListener(d, entries));
        return d;
    }

    /** Entries are string ids (Integer); only entries whose flag is 0 are offered. */
    public static ChoiceDialog createChoiceList(Activity activity, Vector items, Vector enabled, String title,
            DialogResultListener l) {
        // Items and flags are read by the same index, so the flags vector must be at least as long
        // as the items. For items [a,b,c] and flags [0,1,0], only a and c are offered.
        Vector<Integer> ids = new Vector<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (((Integer) enabled.get(i)).intValue() == 0) {
                ids.add((Integer) items.get(i));
            }
        }
        int[] entries = new int[ids.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = ids.get(i);
        }
        return createChoiceDialog(activity, entries, null, title, l);
    }

    private ListView list;

    private static ChoiceDialog list(Context context, String[] labels, String title, DialogResultListener l) {
        ChoiceDialog d = new ChoiceDialog(context);
        if (StringUtil.isNotEmpty(title)) {
            d.setTitle(title);
        }
        d.listener = l;
        d.list = new ListView(context);
        d.list.setId(android.R.id.list);
        d.list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
        d.setContentView(d.list);
        return d;
    }

    /** Shows the progress dialog of a request; one at a time. */
    public static Dialog showProgress(Context context) {
        // Closing the old dialog first keeps the static field pointing at the only one on screen.
        dismissProgress(context);
        // When the context cannot show a dialog, no dialog is made and the field stays null.
        if (!ContextUtil.canShowDialog(context)) {
            return null;
        }
        ProgressDialog p = new ProgressDialog(context);
        p.setMessage(context.getString(R.string.msg_BitteWarten));
        p.setCancelable(false);
        p.show();
        progress = p;
        return p;
    }

    public static void dismissProgress(Context context) {
        if (progress != null) {
            if (progress.isShowing()) {
                try {
                    progress.dismiss();
                } catch (IllegalArgumentException e) {
                    // its window is gone with its activity
                }
            }
            // Cleared even when the dialog was no longer showing, so a later call starts fresh.
            progress = null;
        }
    }
}
