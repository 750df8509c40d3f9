/*
 * Holds one named group of option items read from JSON and answers which of them are visible for a
 * login state. The list is cleaned lazily. While the group is unfiltered, each read of the items
 * replaces a missing list with an empty one and drops null entries. A list set through setItems is
 * returned untouched.
 */
package de.rendavia.mticket.options;

import android.content.res.Resources;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.ui.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OptionGroup {

    private List<BaseOptionItem> items;
    private String name;

    /**
     * Transient, so Gson neither reads nor writes these; they are set only by code.
     */
    private transient CharSequence mtResolvedName;
    private transient boolean mtFiltered;

    public OptionGroup() {
        this(null);
    }

    /**
     * Builds a group whose display name is already known and whose raw name stays null, as the
     * adapter does for list headers.
     */
    public OptionGroup(CharSequence tResolvedCategory) {
        this.mtFiltered = false;
        this.mtResolvedName = tResolvedCategory;
        items = new ArrayList<>();
    }

    public void resolveName(Resources mtRes) {
        mtResolvedName = ResourceUtils.getText(mtRes, name);
    }

    /**
     * Prefers the resolved text and falls back to the raw JSON name when nothing was resolved.
     */
    public CharSequence getName() {
        CharSequence ret;
        if (mtResolvedName != null) {
            ret = mtResolvedName;
        } else {
            ret = name;
        }
        return ret;
    }

    /**
     * Removal works in place, so later callers see the cleaned list; e.g. [a, null, b] becomes [a,
     * b], giving a count of 2.
     */
    public List<BaseOptionItem> getItems() {
        List<BaseOptionItem> ret;
        ret = items;
        if (!mtFiltered) {
            if (ret == null) {
                items = new ArrayList<>();
                ret = items;
            } else {
                for (Iterator<BaseOptionItem> it = ret.iterator(); it.hasNext(); ) {
                    if (it.next() == null) {
                        it.remove();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns null when pos is past the end; a negative pos is passed on to List.get.
     */
    public BaseOptionItem getItem(int pos) {
        List<BaseOptionItem> itemList;
        BaseOptionItem ret = null;

        itemList = getItems();

        if (itemList.size() > pos) {
            ret = itemList.get(pos);
        }
        return ret;
    }

    public int getItemCount() {
        return getItems().size();
    }

    /**
     * Marks the group as filtered, which turns off the null cleanup in getItems.
     */
    public void setItems(List<BaseOptionItem> _items) {
        this.items = _items;
        this.mtFiltered = true;
    }

    public void addItem(BaseOptionItem item) {
        items.add(item);
    }

    public void addItems(BaseOptionItem... items) {
        for (BaseOptionItem item : items) {
            addItem(item);
        }
    }

    /**
     * True once any item is visible; a group without items is never visible.
     */
    public boolean isVisible(MobileShopAuthType loggedIn) {
        boolean isVisible = false;
        List<BaseOptionItem> itemList;
        itemList = getItems();
        for (BaseOptionItem item : itemList) {
            if (item.isVisible(loggedIn)) {
                isVisible = true;
                break;
            }
        }
        return isVisible;
    }

    /**
     * Takes a list of any supertype so the adapter's Object list can receive items, keeping their
     * order.
     */
    public void putVisibleItems(List<? super BaseOptionItem> list, MobileShopAuthType loggedIn) {
        List<BaseOptionItem> itemList;
        itemList = getItems();
        for (BaseOptionItem item : itemList) {
            if (item.isVisible(loggedIn)) {
                list.add(item);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "name=" + name +
                " items=" + getItems() + '}';
    }
}
