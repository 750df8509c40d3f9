/*
 * A checkbox whose info line, on event state 1, shows an open-link text and opens the element's
 * link when tapped.
 */
package de.rendavia.mticket.view.field;

import android.view.View;

import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.DefaultViewHolder;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

/**
 * A box to tick with a link to the text it agrees to (content "url").
 */
public class CheckboxUrlField extends CheckboxField {

    public CheckboxUrlField(FieldItemView item) {
        super(item);
    }

    @Override
    protected void onFieldEvent(FieldViewHolder viewHolder, String methodName, int state) {
        if (state == 1) {
            viewHolder.setInfo(getContext().getString(R.string.rentero_field_open_link));
            ((DefaultViewHolder) viewHolder).getInfoView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DisplayLinkField.openUrl(CheckboxUrlField.this);
                }
            });
        }
    }
}
