/*
 * Adapts a list of product categories to a spinner. Each row is a single TextView from the
 * platform's spinner layouts, showing the category's name, and each item id is the category's id.
 * setCategories swaps the list, and getPosition maps a category id back to a position.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.rendavia.mticket.model.product.ProductCategory;

import java.util.List;

/**
 * The categories of the product list's category spinner.
 */
public class ProductCategoryAdapter extends BaseAdapter {

    private final Context context;
    /**
     * This field is not final because setCategories replaces the list.
     */
    private List<ProductCategory> categories;

    public ProductCategoryAdapter(Context context, List<ProductCategory> categories) {
        this.context = context;
        this.categories = categories;
    }

    public void setCategories(List<ProductCategory> categories) {
        // This only swaps the reference. The spinner shows the new rows only after
        // notifyDataSetChanged runs or the adapter is set again.
        this.categories = categories;
    }

    public ProductCategory getCategory(int position) {
        return categories.get(position);
    }

    /** The position of the category with the id, or -1. */
    public int getPosition(int categoryId) {
        // This is a linear search: with duplicate ids the first match wins, and an empty list
        // gives -1.
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId() == categoryId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return getCategory(position);
    }

    @Override
    public long getItemId(int position) {
        // The int category id is widened to long, so item ids match the ids that getPosition
        // searches for.
        return getCategory(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    private View bind(int layout, int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is and only relabelled. This relies on both platform
        // layouts having a TextView as their root.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layout, parent, false));
        view.setText(getCategory(position).getName());
        return view;
    }
}
