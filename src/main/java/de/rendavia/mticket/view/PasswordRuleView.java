package de.rendavia.mticket.view;

import android.content.Context;
import android.widget.LinearLayout;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.model.product.CartLine;

import java.util.ArrayList;
import java.util.List;

/**
 * One block (CartLine) of a form: a row for each of its elements, in their order. The rows hide
 * themselves while their visibility condition is not met.
 */
public class PasswordRuleView extends LinearLayout {

    private final CartLine line;
    private final BaseFragment fragment;
    private final List<FieldItemView> items = new ArrayList<>();

    /** readOnly: the fields cannot be changed. */
    public PasswordRuleView(Context context, CartLine line, BaseFragment fragment, boolean readOnly) {
        super(context);
        setOrientation(VERTICAL);
        this.line = line;
        this.fragment = fragment;
        for (BlockElement element : line.getElements()) {
            FieldItemView item = new FieldItemView(context, fragment, element, this);
            if (readOnly) {
                item.getFieldView().setEnabled(false);
            }
            items.add(item);
            addView(item);
        }
    }

    public List<FieldItemView> getFieldItems() {
        return items;
    }

    /** The screen that shows the form; null off screen. */
    public BaseFragment getFragment() {
        return fragment;
    }

    public int getProductId() {
        return line.getProductId();
    }
}
