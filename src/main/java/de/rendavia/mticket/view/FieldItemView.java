/*
 * Builds one form row from a BlockElement. A factory chosen by the element type supplies the
 * FieldView, whose view is inflated into this vertical layout. The row applies any preset value
 * and shows or hides itself by an optional visibility condition. It links to its block, its host
 * fragment and, once a FieldHandler takes it, the form. A value change goes from the FieldView
 * through onFieldChanged to the field's product listener and then to the form, which re-evaluates
 * every row's visibility and notifies the form listener.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.json.ViewTypeDeserializer;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.ProductChangeListener;
import de.rendavia.mticket.view.field.condition.Condition;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.viewtype.BlankViewTypeFactory;
import de.rendavia.mticket.view.viewtype.CreditAmountViewTypeFactory;
import de.rendavia.mticket.view.viewtype.CustomerCreditViewTypeFactory;
import de.rendavia.mticket.view.viewtype.DefaultViewTypeFactory;
import de.rendavia.mticket.view.viewtype.DisplayViewTypeFactory;
import de.rendavia.mticket.view.viewtype.ItemViewTypeFactory;
import de.rendavia.mticket.view.viewtype.OriginViewTypeFactory;
import de.rendavia.mticket.view.viewtype.PlainViewTypeFactory;
import de.rendavia.mticket.view.viewtype.SelectionViewTypeFactory;
import de.rendavia.mticket.view.viewtype.SimpleFieldViewTypeFactory;
import de.rendavia.mticket.view.viewtype.TypedFieldViewTypeFactory;
import de.rendavia.mticket.view.viewtype.ViewTypeFactory;

/**
 * The row of one element of a block. The element's type picks the factory of its FieldView:
 * "field", "simple", "display", "selection", "origin", "credit_amount", "customer_credit", "blank"
 * and "plain" their namesakes, no type the default, any other type (quantity, validation_date,
 * zones, location ...) the item factory, which goes by the element's name. The element's
 * properties may hold a "visibility" condition, and its json a preset "value".
 */
public class FieldItemView extends LinearLayout {

    /** Hears of every change of a field's value. */
    public interface FieldChangeListener {
        void onFieldChanged(FieldItemView item);
    }

    private final BaseFragment host;
    private final BlockElement element;
    private final PasswordRuleView controller;
    private final FieldInfo info;
    private final FieldView fieldView;
    private final Condition condition;
    /**
     * Null until FieldHandler.init calls setForm; until then getCallback returns null and
     * onFieldChanged skips the form.
     */
    private FieldHandler form;

    public FieldItemView(Context context, BaseFragment host, BlockElement element, PasswordRuleView controller) {
        super(context);
        setOrientation(VERTICAL);
        this.host = host;
        this.element = element;
        this.controller = controller;
        // info is assigned before the factory is created, so element, controller and info are
        // already set when the factory receives this row, while getFieldView still returns null.
        this.info = new FieldInfo(element);
        fieldView = createFactory(element.getType()).getViewType();
        JsonElement visibility = element.getProperties().get("visibility");
        condition = visibility == null ? null
                : (Condition) new ViewTypeDeserializer(fieldView).deserialize(visibility, Condition.class, null);
        FieldViewHolder holder = fieldView.inflate(LayoutInflater.from(context));
        // With a null holder no child view is added and the row stays empty.
        if (holder != null) {
            addView(holder.getView());
        }
        JsonElement preset = element.getJson().get("value");
        // The preset comes from the element's json rather than its properties and is read only
        // after inflate.
        if (preset != null) {
            fieldView.readFromJson(preset);
        }
        // Applies the condition once at construction; a row without a condition keeps its default
        // visibility.
        updateVisibility();
    }

    private ViewTypeFactory createFactory(String type) {
        if (type == null) {
            return new DefaultViewTypeFactory(this);
        }
        switch (type) {
            case "field":
                return new TypedFieldViewTypeFactory(this);
            case "simple":
                return new SimpleFieldViewTypeFactory(this);
            case "display":
                return new DisplayViewTypeFactory(this);
            case "selection":
                return new SelectionViewTypeFactory(this);
            case "origin":
                return new OriginViewTypeFactory(this);
            case "credit_amount":
                return new CreditAmountViewTypeFactory(this);
            case "customer_credit":
                return new CustomerCreditViewTypeFactory(this);
            case "blank":
                return new BlankViewTypeFactory(this);
            case "plain":
                return new PlainViewTypeFactory(this);
            default:
                // Any unlisted non-null type, for example "quantity", lands here.
                return new ItemViewTypeFactory(this);
        }
    }

    public BlockElement getElement() {
        return element;
    }

    public FieldView getFieldView() {
        return fieldView;
    }

    public FieldInfo getInfo() {
        return info;
    }

    /** The block this row belongs to. */
    public PasswordRuleView getController() {
        return controller;
    }

    public BaseFragment getHostFragment() {
        return host;
    }

    /** The handler of the form, once one took the field. */
    public FieldHandler getForm() {
        return form;
    }

    void setForm(FieldHandler form) {
        this.form = form;
    }

    /** The form's listener, which fields that hold fields hand on. */
    public FieldChangeListener getCallback() {
        // Returns null both before a form takes the row and when the form has no listener.
        return form == null ? null : form.listener;
    }

    /** Whether the visibility condition (none: always) is met. */
    public boolean isDisplayable() {
        return condition == null || condition.isMet();
    }

    void updateVisibility() {
        if (condition != null) {
            // Visibility is only touched for rows with a condition, so a row without one is never
            // set to GONE here.
            setVisibility(isDisplayable() ? VISIBLE : GONE);
        }
    }

    public void performFieldAction(String action, FieldView field) {
        // Without a host fragment the action is ignored.
        if (host != null) {
            host.performFieldAction(action, field);
        }
    }

    public void onFieldChanged() {
        ProductChangeListener listener = fieldView == null ? null : fieldView.getListener();
        if (listener != null) {
            // Type 0 marks a value change; the product listener hears of it before the form
            // re-evaluates visibility and calls the form listener.
            listener.onChange(new ChangeEvent(0));
        }
        if (form != null) {
            form.onFieldChanged(this);
        }
    }

    @Override
    public String toString() {
        return "FieldItemView{" + info + " " + fieldView + "}";
    }
}
