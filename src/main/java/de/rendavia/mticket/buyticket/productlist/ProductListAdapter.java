/*
 * Flattens a map of categories to products into one list of category headers and products, and
 * renders that list in a list view. The static helpers fill the list that the fragment hands to
 * this adapter. They also set the shared category filter that getView reads later, so they must
 * run before the list is drawn. Products get a row with name and description and are the only
 * clickable entries. Headers get a title row, or an empty layout while a single category is
 * filtered.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.product.ProductCategory;
import de.rentero.mobile.android.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductListAdapter extends ArrayAdapter<Object> {

    public static final String TAG = ProductListAdapter.class.getSimpleName();

    /**
     * Static, so it is shared by every adapter instance. It is set by addProductsForCategory and
     * reset to -1 by addProducts.
     * -1 means category headers are drawn. Any other value makes them render as an empty layout.
     */
    private static int categoryFilter = -1;

    /**
     * Creates the adapter on the given list of categories and products.
     */
    public ProductListAdapter(final Context context, final List<Object> products) {
        super(context, 0, products);
    }

    /**
     * Adds each category of the given map to the list, followed by its products.
     */
    public static List<Object> addProducts(List<Object> result,
                                           final LinkedHashMap<ProductCategory, List<Product>> categories) {
        // Resets the filter so headers are drawn again after a filtered load. The list is appended
        // to, not cleared, so the caller empties it first.
        categoryFilter = -1;
        // Iteration follows the map's insertion order, so each header comes directly before its
        // own products. An empty map adds nothing.
        for (final Map.Entry<ProductCategory, List<Product>> entry : categories.entrySet()) {
            result.add(entry.getKey());
            result.addAll(entry.getValue());
        }
        return result;
    }

    /**
     * Adds only the category with the given ID and its products to the list
     * and remembers that ID as category filter.
     */
    public static List<Object> addProductsForCategory(List<Object> result,
                                                      final LinkedHashMap<ProductCategory, List<Product>> categories,
                                                      int preSelectedCategoryId) {
        // The filter is stored even when no category matches. In that case nothing is added and
        // the list stays as the caller left it.
        categoryFilter = preSelectedCategoryId;

        for (final Map.Entry<ProductCategory, List<Product>> entry : categories.entrySet()) {
            ProductCategory category = entry.getKey();
            // Every entry is checked, so if two keys share the ID, both groups are added in map
            // order.
            if (category.getId() == preSelectedCategoryId) {
                result.add(entry.getKey());
                result.addAll(entry.getValue());
            }
        }
        return result;
    }

    @Override
    public long getItemId(final int position) {
        final Object item = this.getItem(position);
        // Products use their own ID. Categories OR their ID into a fixed high-bit constant, e.g.
        // category 5 gives 0x8000000000005, so for non-negative IDs a header never equals a
        // product whose int ID is also 5.
        final long id = item instanceof Product ? ((Product) item).getProductId() : 0x8000000000000L
                | ((ProductCategory) item).getId();
        return id;
    }

    @Override
    public boolean hasStableIds() {
        // True rests on getItemId deriving IDs from the items themselves rather than from their
        // positions.
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // Must stay in step with getViewTypeCount: 0 for product rows, 1 for headers, so a
        // recycled view is only handed back for the same kind of item.
        return this.getItem(position) instanceof Product ? 0 : 1;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view;
        ViewHolder holder;
        final Object item = this.getItem(position);

        if (item instanceof Product) {
            final Product product = (Product) item;

            // A new row caches its three text views in a ViewHolder tag. A recycled product row
            // already carries one, so the lookups run once per row.
            if (convertView == null) {
                view = LayoutInflater //
                        .from(this.getContext()) //
                        .inflate(R.layout.fragment_productlist_row, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.rentero_product_list_entry_name);
                holder.descriptionView = (TextView) view.findViewById(R.id.rentero_product_list_entry_description);
                holder.priceView = (TextView) view.findViewById(R.id.rentero_product_list_entry_price);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.nameView.setText(product.getTicketName());
            // Visibility is set on every bind because a recycled row may still show the
            // description of a previous product.
            if (product.hasGraphicTicketDescription()) {
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(product.getTicketDescription());
            } else {
                holder.descriptionView.setVisibility(View.GONE);
            }

            BackendManager.getInstance();
            Backend.displayTotalPriceInProductList();
            // The price is cleared and hidden for every product row, so this list shows no prices.
            holder.priceView.setText("");
            holder.priceView.setVisibility(View.GONE);
        } else {
            final ProductCategory cat = (ProductCategory) item;
            if (categoryFilter == -1) {
                if (convertView == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_productlist_category, parent, false);
                } else {
                    view = convertView;
                }
                ((TextView) view.findViewById(R.id.rentero_product_list_category)).setText(cat.getName());
            } else {
                // While a category filter is set, the header becomes an empty layout, inflated
                // anew each time instead of reusing convertView.
                view = LayoutInflater.from(getContext()).inflate(R.layout.empty_layout, parent, false);
            }
        }
        return view;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Headers are disabled, so only product rows react to clicks.
        return this.getItem(position) instanceof Product;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false because isEnabled returns false for header positions.
        return false;
    }

    /**
     * Holds the views of one product row and is stored as that row's tag.
     */
    private final class ViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public TextView priceView;
    }
}
