/*
 * A display row whose tap opens the element's "url" content in a viewing app, while the shown text
 * still comes from DisplayTextField. openUrl is static and takes any FieldView, so the same lookup
 * works for other fields of the package.
 */
package de.rendavia.mticket.view.field;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonElement;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.FieldViewHolder;

/**
 * A row that opens the element's "url" (content) in the browser.
 */
public class DisplayLinkField extends DisplayTextField {

    private static final String TAG = DisplayLinkField.class.getSimpleName();

    public DisplayLinkField(FieldItemView item) {
        super(item);
    }

    @Override
    protected void onFieldClick(FieldViewHolder viewHolder) {
        openUrl(this);
    }

    static void openUrl(FieldView field) {
        JsonElement url = field.getElement().getContent().get("url");
        if (url != null) {
            try {
                // UriHelper turns the value into an absolute address first. The new-task flag lets
                // startActivity run from a context that is not an activity.
                field.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(UriHelper.toAbsoluteUrl(url.getAsString()))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                // When no app can show the link, the error is logged and the tap does nothing.
                LogCat.stackTrace(TAG, e);
            }
        }
    }
}
