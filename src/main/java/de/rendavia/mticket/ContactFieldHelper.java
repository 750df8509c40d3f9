package de.rendavia.mticket;

import android.net.Uri;

import com.google.gson.JsonPrimitive;

import de.rendavia.mticket.model.field.ContactField;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldInfo;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.ProfileImageField;

import java.io.FileNotFoundException;

import java.util.Map;

/**
 * Fills a form's fields from a picked contact (see BaseFragment.showContactPicker).
 */
public final class ContactFieldHelper {

    private ContactFieldHelper() {
    }

    /** Each field named like a contact value (but the photo), in whichever group, gets that value. */
    public static void fillFromContact(Map<String, String> contact, FieldHandler handler) {
        for (FieldItemView item : handler.getFields()) {
            String value = contact.get(item.getElement().getName());
            if (value != null && !(item.getFieldView() instanceof ProfileImageField)) {
                item.getFieldView().readFromJson(new JsonPrimitive(value));
            }
        }
    }

    /** The contact's photo (its contact URI under "photo") into the photo field, if the form has it. */
    public static void fillFromContact(Map<String, String> contact, FieldHandler handler, ContactField field) {
        FieldItemView item = handler.getFieldItem(new FieldInfo(0, field.getCategory(), field.getName()));
        if (item != null && contact.get("photo") != null && item.getFieldView() instanceof ProfileImageField) {
            try {
                ((ProfileImageField) item.getFieldView()).loadContactPhoto(Uri.parse(contact.get("photo")));
            } catch (FileNotFoundException e) {
                // the contact has no photo
            }
        }
    }
}
