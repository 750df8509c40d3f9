/*
 * Flattens option groups into one list for a ListView, where each visible group gives a header
 * followed by its items that are visible for the current login state. The items list passed in is
 * the adapter's own backing list, so refreshList rebuilds it in place and then notifies the view.
 * Rows come in two kinds, item rows and header rows, each with its own layout, and only item rows
 * can be selected.
 */
package de.rendavia.mticket.options;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.ui.util.StringUtils;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class OptionGroupAdapter extends ArrayAdapter<Object> {

    private final List<OptionGroup> mGroups;
    /**
     * Same list object handed to the ArrayAdapter superclass; clearing and filling it here changes
     * what the adapter shows.
     */
    private final List<Object> mItems;
    private final List<Object> mLoggedInGroups = new ArrayList<>();
    private final List<Object> mLoggedOutGroups = new ArrayList<>();
    /**
     * Starts as null, so the constructor's refreshList builds the list unless the auth type is
     * also null.
     */
    private MobileShopAuthType mLastAuthType = null;

    public OptionGroupAdapter(Context context, List<OptionGroup> groups, List<Object> items) {
        super(context, 0, items);
        mGroups = groups;
        mItems = items;
        refreshList();
    }

    public void refreshList() {
        MobileShopAuthType newAuth = LoginHelper.getAuthType(getContext());
        if (newAuth != mLastAuthType) {
            // Remembered, so the list is rebuilt only when the login state changes.
            mLastAuthType = newAuth;
            mItems.clear();

            // create appropriate list depending on login state
            for (OptionGroup group : mGroups) {
                // Groups with no visible item are left out, header included.
                if (group.isVisible(newAuth)) {
                    // The header is a new group carrying only the resolved name and no items; e.g.
                    // a group with three items of which one is visible yields two rows.
                    OptionGroup optGroup = new OptionGroup(group.getName());
                    mItems.add(optGroup);
                    group.putVisibleItems(mItems, newAuth);
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled row views matched to their layout, so findViewById finds
        // the expected children.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        return item instanceof BaseOptionItem ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);

        View view = convertView;
        if (item instanceof BaseOptionItem) {
            // case item
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.info_group_row, parent, false);
            }

            BaseOptionItem baseOptionItem = (BaseOptionItem) item;
            // Refreshes the item before its name, description, icon and checkbox state are read.
            baseOptionItem.update();

            TextView label = (TextView) view.findViewById(R.id.info_group_child_name);
            label.setText(baseOptionItem.getName());

            //Hint
            TextView hint = (TextView) view.findViewById(R.id.info_group_child_hint);
            CharSequence desc = baseOptionItem.getDescription();
            // Visibility is set in both branches because a recycled row may keep the state of an
            // earlier item.
            if (StringUtils.isNotEmpty(desc)) {
                hint.setText(desc);
                hint.setVisibility(View.VISIBLE);
            } else {
                hint.setVisibility(View.GONE);
            }
            //End Hint

            ImageView optionIcon = (ImageView) view.findViewById(R.id.info_group_icon);
            if (baseOptionItem.hasIcon()) {
                optionIcon.setVisibility(View.VISIBLE);
                optionIcon.setAdjustViewBounds(true);
                optionIcon.setImageDrawable(baseOptionItem.getIconDrawable());
            } else {
                optionIcon.setVisibility(View.GONE);
            }

            CompoundButton checkBox = (CompoundButton) view.findViewById(R.id.info_checkbox);
            // 0 hides the checkbox; any other value shows it, checked only for 2, so 1 shows an
            // empty box.
            int checkbox = baseOptionItem.getCheckboxState();
            if (checkbox == 0) {
                checkBox.setVisibility(View.GONE);
                checkBox.setChecked(false);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(checkbox == 2);
            }
        } else {
            OptionGroup group = (OptionGroup) item;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.fragment_productlist_category,
                        parent, false);
            }

            TextView categoryTextView = (TextView) view.findViewById(R.id.rentero_product_list_category);
            categoryTextView.setText(group.getName());
        }
        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, which leaves header rows
        // disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof BaseOptionItem;
    }


}
