/*
 * Maps the "type" entry of a display element's JSON content to a display field. Text, link,
 * headline and image each get their own field, and "summary_item" and "payment_fee" share a
 * SummaryField. Unknown or missing types end in NoInputField.
 */
package de.rendavia.mticket.view.viewtype;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.DisplayHeadlineField;
import de.rendavia.mticket.view.field.DisplayImageField;
import de.rendavia.mticket.view.field.DisplayLinkField;
import de.rendavia.mticket.view.field.DisplayTextField;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.NoInputField;
import de.rendavia.mticket.view.field.SummaryField;

public class DisplayViewTypeFactory extends ViewTypeFactory {

    private static final String TAG = DisplayViewTypeFactory.class.getSimpleName();

    public DisplayViewTypeFactory(FieldItemView screen) {
        super(screen);
    }

    @Override
    public final FieldView createViewType(BlockElement model) {

        // This stays empty when the key is missing, and "" matches none of the branches below, so
        // after the logged error the result is NoInputField.
        String type = "";

        if (model.getContent().has("type")) {
            type = model.getContent().get("type").getAsString();
        } else {
            LogCat.e(TAG, "Content does not contain required key \"type\"");
        }

        FieldView result;

        if ("display_text".equals(type)) {
            result = new DisplayTextField(getScreen());
        } else if ("display_link".equals(type)) {
            result = new DisplayLinkField(getScreen());
        } else if ("display_headline".equals(type)) {
            result = new DisplayHeadlineField(getScreen());
        } else if ("summary_item".equals(type) || "payment_fee".equals(type)) {
            result = new SummaryField(getScreen());
        } else if ("image".equals(type)) {
            result = new DisplayImageField(getScreen());
        } else {
            // Catches every other type, including the empty default used when the key is missing.
            result = new NoInputField(getScreen());
        }

        return result;
    }
}
