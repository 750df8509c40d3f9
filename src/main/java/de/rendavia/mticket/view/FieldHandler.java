package de.rendavia.mticket.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.FieldValues;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.model.purchase.Attendee;
import de.rendavia.mticket.model.sync.RequestParams;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.ProductChangeListener;
import de.rendavia.mticket.view.field.SelectionField;
import de.rendavia.mticket.view.field.SwitchInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the fields of a form: fills them from JSON, validates them, shows what the shop reports on
 * them and writes their values as JSON, each field under its group:
 * {"product_id": 101, "fields": {"zones": "2", "quantity": "1"}} (product_id only for a product's
 * form, fields without a group at the top level).
 */
public class FieldHandler {

    private final int productId;
    final FieldItemView.FieldChangeListener listener;
    private final SelectionField.ValueProvider provider;
    private final Fields fields = new Fields();
    private final List<FieldEntry> entries = new ArrayList<>();
    private ProductChangeListener productListener;
    private List<Attendee> attendees;

    public FieldHandler(Context context, List<PasswordRuleView> groups) {
        this(context, groups, 0, null, null);
    }

    public FieldHandler(Context context, List<PasswordRuleView> groups, FieldItemView.FieldChangeListener listener) {
        this(context, groups, 0, listener, null);
    }

    /** provider: the value of the form's selection field (the product's origin). */
    public FieldHandler(Context context, List<PasswordRuleView> groups, int productId,
                        FieldItemView.FieldChangeListener listener, SelectionField.ValueProvider provider) {
        this(context, productId, listener, provider, itemsOf(groups));
    }

    public FieldHandler(Context context, List<FieldItemView> items, int productId,
                        FieldItemView.FieldChangeListener listener) {
        this(context, productId, listener, null, items);
    }

    private FieldHandler(Context context, int productId, FieldItemView.FieldChangeListener listener,
                         SelectionField.ValueProvider provider, List<FieldItemView> items) {
        this.productId = productId;
        this.listener = listener;
        this.provider = provider;
        fields.addAll(items);
        init();
    }

    private static List<FieldItemView> itemsOf(List<PasswordRuleView> groups) {
        List<FieldItemView> items = new ArrayList<>();
        for (PasswordRuleView group : groups) {
            items.addAll(group.getFieldItems());
        }
        return items;
    }

    /** Takes the fields over; their values count as unchanged from here on. */
    public final void init() {
        for (FieldItemView item : fields) {
            item.setForm(this);
            FieldView field = item.getFieldView();
            if (field instanceof SelectionField && provider != null) {
                ((SelectionField) field).setProvider(provider);
            }
            field.setListener(productListener);
            field.onReady();
            field.setChanged(false);
            item.updateVisibility();
        }
    }

    public void setListener(ProductChangeListener listener) {
        productListener = listener;
        for (FieldItemView item : fields) {
            item.getFieldView().setListener(listener);
        }
    }

    void onFieldChanged(FieldItemView item) {
        for (FieldItemView f : fields) {
            f.updateVisibility();
        }
        if (listener != null) {
            listener.onFieldChanged(item);
        }
    }

    public Fields getFields() {
        return fields;
    }

    public int indexOf(FieldItemView item) {
        return fields.indexOf(item);
    }

    public FieldItemView getFieldAt(int index) {
        return fields.get(index);
    }

    public FieldItemView getFieldItem(FieldInfo info) {
        for (FieldItemView item : fields) {
            if (item.getInfo().equals(info)) {
                return item;
            }
        }
        return null;
    }

    /** The fields of the type, also those inside fields that hold fields. */
    public <T> List<T> getFieldsOfType(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (FieldItemView item : fields) {
            FieldView field = item.getFieldView();
            if (type.isInstance(field)) {
                result.add(type.cast(field));
            }
            if (field.getFieldHandler() != null) {
                result.addAll(field.getFieldHandler().getFieldsOfType(type));
            }
        }
        return result;
    }

    /** Fills the fields from {"group": {"name": value}} (fields without a group: {"name": value}). */
    public void setValues(JsonObject data) {
        for (FieldItemView item : fields) {
            String group = item.getElement().getGroup();
            JsonElement source = group == null || group.isEmpty() ? data : data.get(group);
            if (source != null && source.isJsonObject() && source.getAsJsonObject().has(item.getElement().getName())) {
                item.getFieldView().readFromJson(source.getAsJsonObject().get(item.getElement().getName()));
            }
        }
    }

    /** Fills the fields of one group from {"name": value}. */
    public void setValues(JsonObject data, String group) {
        for (FieldItemView item : fields) {
            if (group.equals(item.getElement().getGroup()) && data.has(item.getElement().getName())) {
                item.getFieldView().readFromJson(data.get(item.getElement().getName()));
            }
        }
    }

    /**
     * Writes the values. all: also the fields hidden by their condition; favourite: for a stored
     * favourite.
     */
    public void writeValues(JsonObject json, boolean all, boolean favourite) {
        if (productId > 0) {
            json.addProperty("product_id", productId);
        }
        for (FieldItemView item : fields) {
            if (!all && !item.isDisplayable()) {
                continue;
            }
            JsonObject target = json;
            String group = item.getElement().getGroup();
            if (group != null && !group.isEmpty()) {
                if (!json.has(group) || !json.get(group).isJsonObject()) {
                    json.add(group, new JsonObject());
                }
                target = json.getAsJsonObject(group);
            }
            item.getFieldView().save(target, all, favourite);
        }
        if (attendees != null) {
            json.add("attendees", GsonProvider.getGson().toJsonTree(attendees));
        }
    }

    /** The values as a favourite keeps them; setValues fills a form with them again. */
    public FieldValues getFieldValues(boolean all) {
        JsonObject json = new JsonObject();
        writeValues(json, all, true);
        return GsonProvider.getGson().fromJson(json, FieldValues.class);
    }

    /** The values (by field name) for a request; forChangedItems: only the changed ones. */
    public RequestParams getParams(boolean forChangedItems) {
        Map<String, String> values = new HashMap<>();
        for (FieldItemView item : fields) {
            item.getFieldView().collectParams(values, forChangedItems);
        }
        RequestParams params = new RequestParams();
        params.setValues(values);
        return params;
    }

    public void setAttendees(List<Attendee> attendees) {
        this.attendees = attendees;
    }

    /** Whether a value was changed since the fields were taken over. */
    public boolean hasChanged() {
        for (FieldItemView item : fields) {
            if (item.getFieldView().isChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the rules of the shown fields; submit: show the failures on the fields. Returns true
     * when one failed.
     */
    public boolean hasErrors(boolean submit) {
        entries.clear();
        boolean failed = false;
        for (FieldItemView item : fields) {
            if (item.isDisplayable()) {
                failed |= item.getFieldView().validateFields(submit, entries);
            }
        }
        return failed;
    }

    /** The row of the first failure of the last check, or of the first item the shop reported. */
    public FieldItemView getFirstErrorField() {
        return entries.isEmpty() ? null : entries.get(0).getField().getItemView();
    }

    /** Shows the items the shop reported (errors, choices to make) on their fields. */
    public void showErrors(List<BuyItem> items) {
        entries.clear();
        for (BuyItem item : items) {
            applyItem(item);
        }
    }

    public void applyItem(BuyItem buyItem) {
        for (FieldItemView item : fields) {
            if (item.getElement().getName().equals(buyItem.getField())
                    && (buyItem.getGroup() == null || buyItem.getGroup().equals(item.getElement().getGroup()))) {
                FieldEntry entry = item.getFieldView().createEntry(buyItem);
                if (entry != null) {
                    entries.add(entry);
                }
                item.updateVisibility();
                return;
            }
        }
    }

    public void saveState(Bundle state) {
        for (FieldItemView item : fields) {
            item.getFieldView().saveState(state);
        }
    }

    public void restoreState(Bundle state) {
        for (FieldItemView item : fields) {
            item.getFieldView().restoreState(state);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (FieldItemView item : fields) {
            item.getFieldView().onActivityResult(requestCode, resultCode, data);
        }
    }

    /** A result for one field only. */
    public void onFieldActivityResult(FieldInfo info, int requestCode, int resultCode, Intent data) {
        FieldItemView item = getFieldItem(info);
        if (item != null) {
            item.getFieldView().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onStart() {
        for (FieldItemView item : fields) {
            item.getFieldView().onStart();
        }
    }

    public void resume() {
        onStart();
        for (FieldItemView item : fields) {
            item.getFieldView().onResumeField();
        }
    }

    public void onPause() {
        for (FieldItemView item : fields) {
            item.getFieldView().onPause();
        }
        onStop();
    }

    public void onStop() {
        for (FieldItemView item : fields) {
            item.getFieldView().onStop();
        }
    }

    public void onDestroy() {
        onStop();
    }

    /** The fields of a form in their order, found by name too. */
    public static final class Fields extends ArrayList<FieldItemView> {

        public FieldItemView get(String name) {
            for (FieldItemView item : this) {
                if (name.equals(item.getElement().getName())) {
                    return item;
                }
            }
            return null;
        }

        /** The form's switch (personalization), or null. */
        public SwitchInput getSwitchInput() {
            for (FieldItemView item : this) {
                if (item.getFieldView() instanceof SwitchInput) {
                    return (SwitchInput) item.getFieldView();
                }
            }
            return null;
        }
    }
}
