package de.rendavia.mticket.view;

import android.view.ViewGroup;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.product.CartLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a form's blocks into a layout: one PasswordRuleView per CartLine. A FieldHandler made from
 * getLayout() then drives the fields.
 */
public class BlockManager {

    private final BaseFragment fragment;
    private final ViewGroup layout;
    private final boolean readOnly;
    private final List<PasswordRuleView> groups = new ArrayList<>();

    /** fragment: the screen that shows the form, null off screen. */
    public BlockManager(BaseFragment fragment, ViewGroup layout, boolean readOnly) {
        this.fragment = fragment;
        this.layout = layout;
        this.readOnly = readOnly;
    }

    public void reset() {
        layout.removeAllViews();
        groups.clear();
    }

    public void setBlocks(List<CartLine> blocks) {
        for (CartLine block : blocks) {
            PasswordRuleView group = new PasswordRuleView(layout.getContext(), block, fragment, readOnly);
            groups.add(group);
            layout.addView(group);
        }
    }

    public List<PasswordRuleView> getLayout() {
        return groups;
    }

    public List<FieldItemView> getFieldItemViews() {
        List<FieldItemView> items = new ArrayList<>();
        for (PasswordRuleView group : groups) {
            items.addAll(group.getFieldItems());
        }
        return items;
    }

    /** While loading the fields cannot be changed. */
    public void setLoading(boolean loading) {
        for (FieldItemView item : getFieldItemViews()) {
            item.getFieldView().setEnabled(!loading && !readOnly);
        }
    }
}
