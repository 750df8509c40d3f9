/*
 * Field without a view of its own whose JSON value comes from an externally set ValueProvider;
 * clicks, binding and display text are ignored.
 */
package de.rendavia.mticket.view.field;

import android.view.LayoutInflater;

import com.google.gson.JsonObject;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.FieldViewHolder;

public final class SelectionField extends FieldView {

    private ValueProvider provider;

    public SelectionField(FieldItemView field) {
        super(field);
    }

    /**
     * The provider can be set or replaced at any time, and the latest one is read on the next
     * writeToJson.
     */
    public final void setProvider(ValueProvider provider) {
        this.provider = provider;
    }

    @Override
    protected final FieldViewHolder createViewHolder(LayoutInflater inflater, BlockElement element) {
        return null;
    }

    @Override
    protected final void onFieldClick(FieldViewHolder viewHolder) {
        // NOOP
    }

    @Override
    protected final void onBind(FieldViewHolder s, String content, int type) {
        // NOOP
    }

    @Override
    public final void writeToJson(JsonObject targetJsonObject, boolean writeEmptyFields, boolean clearOldValues) {
        // Nothing is written while no provider is set; otherwise the provider's current value is
        // written at write time.
        if (provider != null) {
            putValue(targetJsonObject, provider.getValue());
        }
    }

    @Override
    public final void setDisplayText(String jsonStringValue) {
        // NOOP
    }

    public interface ValueProvider {

        String getValue();
    }
}
