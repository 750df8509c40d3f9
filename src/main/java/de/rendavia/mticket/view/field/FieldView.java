package de.rendavia.mticket.view.field;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.json.ValidatorParser;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldEntry;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.action.FieldAction;
import de.rendavia.mticket.view.action.RevokeAction;
import de.rendavia.mticket.view.field.condition.Condition;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.validation.DateItems;
import de.rendavia.mticket.view.validation.ValidationRule;

import java.util.List;
import java.util.Map;

/**
 * The behaviour of one form field: its view holder, its value (a string, written to the form's JSON
 * under getJsonKey()), its validation rules (the element's "validators", see ValidatorParser) and
 * its lifecycle. A FieldItemView shows it; the FieldHandler of the form drives it.
 */
public abstract class FieldView {

    private final FieldItemView item;
    private FieldViewHolder holder;
    private String value;
    private JsonElement jsonElement;
    private DateItems validators;
    private ProductChangeListener listener;
    private FieldAction action;
    private boolean enabled = true;
    private boolean changed;
    /** Set once the shop reported an item for this field, which shows an on-demand field. */
    private boolean demanded;

    public FieldView(FieldItemView item) {
        this.item = item;
        JsonElement a = getElement().getContent().get("action");
        if (a != null && "revoke".equals(a.getAsString())) {
            action = new RevokeAction();
        }
    }

    protected abstract FieldViewHolder createViewHolder(LayoutInflater inflater, BlockElement element);

    protected abstract void onFieldClick(FieldViewHolder viewHolder);

    /** Creates the field's views; null for a field without any. */
    public final FieldViewHolder inflate(LayoutInflater inflater) {
        holder = createViewHolder(inflater, getElement());
        if (holder != null) {
            holder.setLabel(getElement().getLabel());
            holder.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (enabled && !isReadOnly()) {
                        if (action != null) {
                            action.onClick(FieldView.this);
                        } else {
                            onFieldClick(holder);
                        }
                    }
                }
            });
            onFieldEvent(holder, "inflate", 1);
        }
        return holder;
    }

    public final FieldViewHolder getViewHolder() {
        return holder;
    }

    /** State 1: the holder has just been created. */
    protected void onFieldEvent(FieldViewHolder viewHolder, String methodName, int state) {
    }

    /** Type 1: content is the field's value. */
    protected void onBind(FieldViewHolder viewHolder, String content, int type) {
        setDisplayText(content);
    }

    public void setDisplayText(String text) {
        if (holder != null) {
            holder.setValue(text);
        }
    }

    public void setInfoText(CharSequence text) {
        if (holder != null) {
            holder.setInfo(text);
        }
    }

    public void showError(String message) {
        if (holder != null) {
            holder.setError(message);
        }
    }

    public void clearError() {
        if (holder != null) {
            holder.setError(null);
        }
    }

    public String getValue() {
        return value;
    }

    /** The value the rules check; server is true for checks the shop makes itself. */
    public String getValue(boolean server) {
        return getValue();
    }

    /** A new value is shown and the form hears of it; the same value again changes nothing. */
    public void setValue(String value) {
        if (value == null ? this.value == null : value.equals(this.value)) {
            return;
        }
        changed = true;
        this.value = value;
        clearError();
        if (holder != null) {
            onBind(holder, value, 1);
        }
        item.onFieldChanged();
    }

    public void resetValue() {
        value = null;
        if (holder != null) {
            onBind(holder, null, 1);
        }
    }

    /** Takes the value from the form's JSON: strings as they are, objects and lists as JSON text. */
    public void readFromJson(JsonElement element) {
        jsonElement = element;
        setValueFromJson(element == null || element.isJsonNull() ? null
                : element.isJsonPrimitive() ? element.getAsString() : element.toString());
    }

    public void setValueFromJson(String value) {
        setValue(value);
    }

    /** The JSON the value was last read from. */
    public JsonElement getJsonElement() {
        return jsonElement;
    }

    public boolean isEmpty(boolean forSubmit) {
        return value == null || value.length() == 0;
    }

    public boolean hasValue(boolean forSubmit) {
        return !isEmpty(forSubmit);
    }

    public boolean isInputField() {
        return true;
    }

    public boolean isReadOnly() {
        JsonElement readOnly = getElement().getProperties().get("readonly");
        return !enabled || (readOnly != null && readOnly.getAsBoolean());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (holder != null) {
            holder.getView().setEnabled(enabled);
        }
    }

    public final boolean isChanged() {
        return changed;
    }

    public final void setChanged(boolean changed) {
        this.changed = changed;
    }

    public String getJsonKey() {
        return getElement().getName();
    }

    public final String getFieldName() {
        return getElement().getName();
    }

    public final void putValue(JsonObject target, String value) {
        target.addProperty(getJsonKey(), value);
    }

    public final void putValue(JsonObject target, JsonElement value) {
        target.add(getJsonKey(), value);
    }

    /**
     * Writes the value into the field's group object. all: also what only the app needs (the
     * flags are handed on to the field's action); favourite: for a stored favourite.
     */
    public void writeToJson(JsonObject target, boolean all, boolean favourite) {
        if (hasValue(false)) {
            putValue(target, getValue());
        }
    }

    public final void save(JsonObject target, boolean all, boolean favourite) {
        writeToJson(target, all, favourite);
        if (action != null) {
            action.putJsonValue(this, target, all, favourite);
        }
    }

    /** Shows an item the shop reported for this field and pairs the two. */
    public FieldEntry createEntry(BuyItem item) {
        demanded = true;
        if (item.hasMessage() && item.isVisible()) {
            showError(item.getMessage());
        }
        return new FieldEntry(this, item);
    }

    /** Puts name and value into the map; forChangedItems: only when the value was changed. */
    public void collectParams(Map<String, String> params, boolean forChangedItems) {
        if ((!forChangedItems || changed) && value != null) {
            params.put(getFieldName(), value);
        }
    }

    /**
     * Checks the rules; a failed one is added to the list and, when submitForced, shown on the
     * field. Returns true when a rule failed.
     */
    public boolean validateFields(boolean submitForced, List<FieldEntry> response) {
        String message = null;
        for (ValidationRule rule : getValidators()) {
            if (!rule.check(this, false) && message == null) {
                message = rule.getMessage();
            }
        }
        if (message == null) {
            return false;
        }
        response.add(new FieldEntry(this, new BuyItem(message)));
        if (submitForced) {
            showError(message);
        }
        return true;
    }

    public final DateItems getValidators() {
        if (validators == null) {
            validators = createValidators();
        }
        return validators;
    }

    protected DateItems createValidators() {
        DateItems items = new DateItems();
        JsonElement rules = getElement().getProperties().get("validators");
        if (rules != null && rules.isJsonArray()) {
            items.addAll(ValidatorParser.parse(this, rules.getAsJsonArray()));
        }
        return items;
    }

    /** Met once the field has a value or the shop asked for it. */
    public Condition getOnDemandCondition() {
        return new Condition(this) {
            @Override
            public boolean isMet() {
                return demanded || hasValue(false);
            }
        };
    }

    /** The handler of the fields this field holds, if it holds any. */
    public FieldHandler getFieldHandler() {
        return null;
    }

    public ProductChangeListener getListener() {
        return listener;
    }

    public void setListener(ProductChangeListener listener) {
        this.listener = listener;
    }

    public void onReady() {
    }

    public void onStart() {
    }

    public void onResumeField() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public String buildStateKey(Class<?> type, String key) {
        return type.getName() + "/" + getElement().getGroup() + "/" + getFieldName() + "/" + key;
    }

    /** Keeps the value as the field would write it. */
    public void saveState(Bundle state) {
        JsonObject json = new JsonObject();
        writeToJson(json, true, false);
        JsonElement saved = json.get(getJsonKey());
        if (saved != null) {
            state.putString(buildStateKey(FieldView.class, "VALUE"), saved.toString());
        }
    }

    public void restoreState(Bundle state) {
        String saved = state.getString(buildStateKey(FieldView.class, "VALUE"));
        if (saved != null) {
            readFromJson(JsonParser.parseString(saved));
        }
    }

    public final FieldItemView getItemView() {
        return item;
    }

    public final BlockElement getElement() {
        return item.getElement();
    }

    public final BaseFragment getHostFragment() {
        return item.getHostFragment();
    }

    public final FieldHandler getForm() {
        return item.getForm();
    }

    public final Context getContext() {
        return item.getContext();
    }

    public final Resources getResources() {
        return getContext().getResources();
    }

    public final void showFragment(Fragment fragment, String tag) {
        getHostFragment().startFragment(fragment, tag);
    }

    public final void startActivityForResult(Intent intent, int requestCode) {
        getHostFragment().startActivityForResult(intent, requestCode);
    }
}
