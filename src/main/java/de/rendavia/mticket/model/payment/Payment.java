package de.rendavia.mticket.model.payment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.product.CartLine;

import java.util.ArrayList;
import java.util.List;

/**
 * A payment method as the shop lists it: name, hint, fee, logo (an image, a shop resource key or
 * an app drawable name), its state for the customer (stored, default, activated ...), the
 * parameters it asks for (fields), the choices it offers on the summary, the summary lines it
 * hides (filter) and, for a provider form, the form's address.
 */
public class Payment implements Parcelable {

    private String id;
    private String name;
    private String hint;
    private String description;
    private String feature;
    private Fee fee;
    private String logo;
    private String logo_name;
    private String logo_key;
    private List<CartLine> fields;
    private List<CartLine> choices;
    private List<String> filter;
    private Form form;
    private boolean activatable;
    private boolean activated;
    private boolean is_default;
    private boolean fixed;
    private boolean removable;
    private boolean stored;
    private boolean possible;
    private boolean complete;
    private boolean requires_choice;
    private boolean requires_proceed;
    private transient boolean checked;

    /** The fee the method costs, as a hint. */
    public static class Fee {
        private String hint;

        public boolean isValid() {
            return hint != null && !hint.isEmpty();
        }

        public String getFeeHint() {
            return hint;
        }
    }

    /** The provider form the parameters are posted to. */
    public static class Form {
        private String url;
        private String encoding;

        public String getUrl() {
            return url;
        }

        public String getEncoding() {
            return encoding;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean hasHint() {
        return hint != null && !hint.isEmpty();
    }

    public String getHint() {
        return hint;
    }

    public boolean hasDescription() {
        return description != null && !description.isEmpty();
    }

    public String getDescription() {
        return description;
    }

    /** The feature the method needs in the app (see PaymentAvailabilityChecker). */
    public String getFeatureId() {
        return feature;
    }

    public boolean hasFeeInfo() {
        return fee != null;
    }

    public Fee getFee() {
        return fee;
    }

    /** The logo sent as image (Base64), or null. */
    public Drawable getLogo() {
        if (logo == null) {
            return null;
        }
        byte[] bytes = Base64.decode(logo, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap == null ? null : new BitmapDrawable(bitmap);
    }

    public String getLogoName() {
        return logo_name;
    }

    /** The key of the logo among the shop's resources. */
    public String getLogoKey() {
        return logo_key;
    }

    public boolean hasParameters() {
        return fields != null && !fields.isEmpty();
    }

    public List<CartLine> getFields() {
        return fields != null ? fields : new ArrayList<CartLine>();
    }

    public List<CartLine> getChoiceItems() {
        return choices != null ? choices : new ArrayList<CartLine>();
    }

    public List<String> getFilter() {
        return filter;
    }

    public boolean isHtmlForm() {
        return form != null;
    }

    public Form getForm() {
        return form;
    }

    public boolean isActivatable() {
        return activatable;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isDefault() {
        return is_default;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isStored() {
        return stored;
    }

    public boolean isPossible() {
        return possible;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean requiresChoice() {
        return requires_choice;
    }

    public boolean requiresProceed() {
        return requires_proceed;
    }

    /** The customer has looked at the method's parameters. */
    public void markChecked() {
        checked = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeJson(dest, this);
    }

    public static final Creator<Payment> CREATOR = ParcelUtils.jsonCreator(Payment.class);
}
