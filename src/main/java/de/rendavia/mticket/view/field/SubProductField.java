/*
 * Embeds another product's form inside this field. The product_id param names a product loaded
 * through ProductDao; each displayable element of its layout blocks becomes a nested
 * FieldItemView, and a FieldHandler manages those sub-fields. Lifecycle calls, parameter
 * collection, JSON reading and writing, item application, attendees and validation are forwarded
 * to that handler. This field listens to the handler and passes type-0 change events on to its own
 * listener. Until createViewHolder has run with a product id, productView is null and most
 * forwarding methods do nothing.
 */
package de.rendavia.mticket.view.field;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.model.sync.RequestParams;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.model.product.CartLine;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.purchase.Attendee;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.productcache.ProductDao;
import de.rendavia.mticket.view.ChangeEvent;
import de.rendavia.mticket.view.FieldEntry;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.ProductHolder;
import de.rendavia.mticket.view.holder.ContainerViewHolder;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SubProductField extends FieldView implements ProductHolder, ProductChangeListener {

    /**
     * Raw string last given to setValue, returned unchanged by getValue.
     */
    private String value;
    private FieldHandler productView;

    /**
     * Read from the product_id param on the first createViewHolder call and kept afterwards.
     */
    private String productId;
    private ArrayList<FieldItemView> fields;

    public SubProductField(FieldItemView field) {
        super(field);
    }

    @Override
    protected final FieldViewHolder createViewHolder(LayoutInflater inflater, BlockElement element) {
        LinearLayout result = null;

        if (productId == null) {
            productId = getElement().getParams().has("product_id") ?
                    getElement().getParams().get("product_id").getAsString() : null;
        }

        if (productId != null) {
            result = (LinearLayout) inflater.inflate(R.layout.rentero_layoutfield_subproduct_multiple,
                    getItemView(), false);

            // Long.valueOf throws when product_id is not numeric.
            Product product = ProductDao.findProduct(getContext(), Long.valueOf(productId));

            fields = new ArrayList<>();

            for (CartLine cl : product.getLayoutBlocks()) {
                for (BlockElement blockElement : cl.getElements()) {
                    // create FieldItemView
                    FieldItemView sub = new FieldItemView(getContext(), getHostFragment(),
                            blockElement, getItemView().getController());
                    // Elements that are not displayable are neither shown nor tracked in fields,
                    // so the handler never receives them.
                    if (sub.isDisplayable()) {
                        result.addView(sub);
                        fields.add(sub);
                    }
                }
            }

            productView = new FieldHandler(getContext(), fields,
                    product.getProductId(), getItemView().getCallback());

            productView.init();
            productView.setListener(this);

            return new ContainerViewHolder(result);
        } else {
            // Without a product_id there is no view and no handler.
            return null;
        }
    }

    @Override
    public final FieldHandler getFieldHandler() {
        return productView;
    }

    @Override
    protected final void onFieldClick(FieldViewHolder viewHolder) {
    }

    @Override
    public final void onStart() {
        super.onStart();

        if (productView != null) {
            productView.onStart();
        }
    }

    @Override
    public final void onPause() {
        if (this.productView != null) {
            productView.onPause();
        }

        super.onPause();
    }

    @Override
    public final void onStop() {
        if (this.productView != null) {
            productView.onStop();
        }

        super.onStop();
    }

    @Override
    public final void collectParams(Map<String, String> mapper, boolean forChangedItems) {
        // Nothing is collected until createViewHolder found a product_id and created productView.
        if (productView == null) {
            return;
        }
        // The handler's values are merged only when its map is non-null; putAll overwrites keys
        // already in mapper.
        RequestParams params = productView.getParams(forChangedItems);
        if (params.getValues() != null) {
            mapper.putAll(params.getValues());
        }
    }

    @Override
    public final void writeToJson(JsonObject targetJsonObject, boolean writeEmptyFields, boolean clearOldValues) {
        if (this.productView != null) {
            JsonObject json = new JsonObject();
            // Sub-field values are nested as one JSON object under this field's key rather than
            // merged into the target.
            productView.writeValues(json, writeEmptyFields, clearOldValues);

            putValue(targetJsonObject, json);
        }
    }

    @Override
    protected final void onBind(FieldViewHolder s, String content, int type) {
        if (fields != null) {
            for (FieldItemView subField : fields) {
                // Every sub-field receives the same holder, content and type.
                subField.getFieldView().onBind(s, content, type);
            }
        }
    }

    @Override
    public final String getValue() {
        return value;
    }

    /**
     * newValue must not be null. It is stored even when it is {} or no handler exists yet, but it
     * reaches the sub-fields only through an existing handler; getAsJsonObject throws when the
     * JSON is not an object.
     */
    @Override
    public final void setValue(String newValue) {
        this.value = newValue;
        if (!newValue.equals("{}")) {
            JsonObject json = new JsonParser().parse(newValue).getAsJsonObject();
            if (productView != null)
                productView.setValues(json);

        }
    }

    @Override
    public final int getProductId() {
        // Requires productId to be resolved; it is parsed here as an int, while createViewHolder
        // parsed it as a long.
        return Integer.valueOf(productId);
    }

    @Override
    public final boolean validateFields(boolean submitForced, List<FieldEntry> response) {
        // True only when the handler exists and reports errors; the response list is not filled
        // here.
        return productView != null && productView.hasErrors(submitForced);
    }

    @Override
    public final FieldEntry createEntry(BuyItem value) {
        // The item is applied to the sub-fields, and null is returned instead of a FieldEntry.
        if (productView != null) {
            productView.applyItem(value);
        }
        return null;
    }

    @Override
    public final void onReady() {
        //NOOP
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // Sub-fields are switched first, then this field itself.
        if (fields != null) {
            for (FieldItemView subField : fields) {
                subField.getFieldView().setEnabled(enabled);
            }
        }
        super.setEnabled(enabled);
    }

    @Override
    public final void addAttendee(Attendee eventAttendee) {
        // Replaces the handler's attendees with a one-element list; productView must already
        // exist.
        List<Attendee> list = new ArrayList<>();
        list.add(eventAttendee);

        productView.setAttendees(list);
    }

    @Override
    public final void onChange(ChangeEvent coupon) {
        // Only events of type 0 are passed on, and only while a listener is set.
        if (coupon.getType() == 0) {
            if (getListener() != null) {
                getListener().onChange(coupon);
            }
        }
    }

}
