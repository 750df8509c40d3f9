/*
 * Chooses the input field for a product item element by its name. Quantity and person counts,
 * validation date, locations, zones, personalization, payment choice, voucher and email reminder
 * each map to a field class. "product" and unknown names get NoInputField. Only the
 * personalization branch does work beyond creating the view.
 */
package de.rendavia.mticket.view.viewtype;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.CheckboxField;
import de.rendavia.mticket.view.field.CodeField;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.LocationField;
import de.rendavia.mticket.view.field.NoInputField;
import de.rendavia.mticket.view.field.PaymentChoiceField;
import de.rendavia.mticket.view.field.PersonalizationField;
import de.rendavia.mticket.view.field.QuantityField;
import de.rendavia.mticket.view.field.ValidatedDateSliderField;
import de.rendavia.mticket.view.field.ZoneChoiceField;

public class ItemViewTypeFactory extends ViewTypeFactory {

    private static final String TAG = ItemViewTypeFactory.class.getSimpleName();

    public ItemViewTypeFactory(FieldItemView screen) {
        super(screen);
    }

    @Override
    public final FieldView createViewType(BlockElement model) {

        String modelName = model.getName();

        FieldView result;

        if ("quantity".equals(modelName) || "person_number".equals(modelName)) {
            result = new QuantityField(getScreen());
        } else if ("validation_date".equals(modelName)) {
            result = new ValidatedDateSliderField(getScreen());
        } else if ("product".equals(modelName)) {
            result = new NoInputField(getScreen());
        } else if ("destination".equals(modelName) || "location".equals(modelName) || "via".equals(modelName)) {
            result = new LocationField(getScreen());
        } else if ("zones".equals(modelName)) {
            result = new ZoneChoiceField(getScreen());
        } else if ("personalization_switch".equals(modelName)) {
            // Each factory built for a personalization_switch element first initializes the
            // backend manager and then loads personalization, both before PersonalizationField is
            // constructed. Because this runs inside the ViewTypeFactory constructor, the work
            // happens as soon as such a factory is created.
            BackendManager.getInstance().initialize();
            Backend.loadPersonalization();
            result = new PersonalizationField(getScreen());
        } else if ("payment_choice".equals(modelName)) {
            result = new PaymentChoiceField(getScreen());
        } else if ("voucher".equals(modelName)) {
            result = new CodeField(getScreen());
        } else if ("email_reminder".equals(modelName)) {
            // email_reminder is the only name in this factory mapped to a plain CheckboxField.
            result = new CheckboxField(getScreen());
        } else {
            result = new NoInputField(getScreen());
        }

        return result;
    }
}
