/*
 * Maps the "type" entry of a form field's JSON content to an input view. Two more content keys
 * refine the choice: "ticket_role" decides between the university field and a generic ChoiceField,
 * and a "url" key turns a plain checkbox into a link checkbox. createViewType is not final here,
 * so a subclass can replace the mapping. Unknown types give NoInputField.
 */
package de.rendavia.mticket.view.viewtype;

import com.google.gson.JsonElement;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.CheckboxField;
import de.rendavia.mticket.view.field.CheckboxUrlField;
import de.rendavia.mticket.view.field.CustomerUniversityField;
import de.rendavia.mticket.view.field.DatePickerField;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.IconField;
import de.rendavia.mticket.view.field.NoInputField;
import de.rendavia.mticket.view.field.NumberField;
import de.rendavia.mticket.view.field.PasswordField;
import de.rendavia.mticket.view.field.ProfileImageField;
import de.rendavia.mticket.view.field.ChoiceField;
import de.rendavia.mticket.view.field.TextField;

public class TypedFieldViewTypeFactory extends ViewTypeFactory {

    public TypedFieldViewTypeFactory(FieldItemView screen) {
        super(screen);
    }

    @Override
    public FieldView createViewType(BlockElement model) {

        String type = model.getContent().get("type").getAsString();

        FieldView result;

        if (type == null) {
            result = new NoInputField(getScreen());
        } else if (type.equals("text")) {
            result = new TextField(getScreen());
        } else if (type.equals("date")) {
            result = new DatePickerField(getScreen());
        } else if (type.equals("choice") || type.equals("multichoice")) {
            JsonElement role = model.getContent().get("ticket_role");

            // The role counts only when GsonProvider.isNull reports it as set. Any other role
            // string, or no role, gives a ChoiceField.
            if (!GsonProvider.isNull(role) && "customer_university".equals(role.getAsString())) {
                result = new CustomerUniversityField(getScreen());
            } else {
                result = new ChoiceField(getScreen());
            }
        } else if (type.equals("number")) {
            result = new NumberField(getScreen());
        } else if (type.equals("checkbox_url")) {
            result = new CheckboxUrlField(getScreen());
        } else if (type.equals("checkbox")) {
            if (model.getContent().has("url")) {
                result = new CheckboxUrlField(getScreen());
            } else {
                result = new CheckboxField(getScreen());
            }
        } else if (type.equals("password")) {
            result = new PasswordField(getScreen());
        } else if (type.equals("_android_profileimage")) {
            result = new ProfileImageField(getScreen());
        } else if (type.equals("photo")) {
            result = new ProfileImageField(getScreen());
        } else if (type.equals("display_icon")) {
            result = new IconField(getScreen());
        } else {
            result = new NoInputField(getScreen());
        }

        return result;
    }

}
