package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.FieldItemView;

/**
 * An icon of a form (type display_icon) with its label.
 */
public class IconField extends DisplayImageField {

    public IconField(FieldItemView item) {
        super(item);
    }
}
