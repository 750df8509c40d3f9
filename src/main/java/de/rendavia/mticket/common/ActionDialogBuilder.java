/*
 * Builds an AlertDialog.Builder whose list rows are the texts of ActionItem objects. A tap on a
 * row is forwarded to that item's own onClick, so each item both labels and handles its row.
 */
package de.rendavia.mticket.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * A dialog that lists actions; choosing one runs it.
 */
public final class ActionDialogBuilder {

    /** An action of the list, with its text. */
    public abstract static class ActionItem implements DialogInterface.OnClickListener {
        /**
         * The label shown for this item's row in the dialog list.
         */
        private final CharSequence text;

        public ActionItem(CharSequence text) {
            this.text = text;
        }

        public CharSequence getText() {
            return text;
        }
    }

    private ActionDialogBuilder() {
    }

    public static AlertDialog.Builder create(Context context, final List<? extends ActionItem> items) {
        // Texts are copied in list order, so a row's index in the dialog equals the item's
        // position in items; the click handler depends on that.
        CharSequence[] texts = new CharSequence[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = items.get(i).getText();
        }
        return new AlertDialog.Builder(context).setItems(texts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index, so it picks the item that supplied that row's
                // text. The items list is captured by reference, so changing it after create would
                // send clicks to other items.
                items.get(which).onClick(dialog, which);
            }
        });
    }
}
