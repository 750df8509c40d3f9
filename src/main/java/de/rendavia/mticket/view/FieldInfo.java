/*
 * Identifies a form field by product, category and name, and carries extra descriptive data taken
 * from its block element. equals and hashCode use only the three key parts and ignore the extra
 * data. A FieldInfo from the public three-argument constructor therefore matches one built from an
 * element whenever the key parts agree. Instances travel through Parcels, which write and read all
 * six values in the same order.
 */
package de.rendavia.mticket.view;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import de.rendavia.mticket.model.field.ContactField;
import de.rendavia.mticket.model.product.BlockElement;

import java.util.Objects;

/**
 * Names a form field: the product (0 for the form's own fields), its group ("category") and its
 * name; equal names find the same field. A field's own info also tells its kind (the element type),
 * its description and whether it is hidden.
 */
public class FieldInfo implements Parcelable, ContactField {

    private final int product;
    private final String category;
    private final String name;
    private final String kind;
    private final String description;
    private final boolean hidden;

    public FieldInfo(int product, String category, String name) {
        this(product, category, name, null, null, false);
    }

    /**
     * Element-built info always has product 0; hidden is true only if the "hidden" property exists
     * and reads as true.
     */
    FieldInfo(BlockElement element) {
        this(0, element.getGroup(), element.getName(), element.getType(),
                text(element.getProperties().get("description")),
                element.getProperties().has("hidden") && element.getProperties().get("hidden").getAsBoolean());
    }

    private FieldInfo(int product, String category, String name, String kind, String description, boolean hidden) {
        this.product = product;
        this.category = category;
        this.name = name;
        this.kind = kind;
        this.description = description;
        this.hidden = hidden;
    }

    private static String text(JsonElement element) {
        // An absent or JSON-null description yields null instead of reaching getAsString.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getDescription() {
        return description;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FieldInfo)) {
            return false;
        }
        FieldInfo other = (FieldInfo) o;
        // Category and name may each be null; Objects.equals treats two nulls as equal.
        return product == other.product && Objects.equals(category, other.category) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, category, name);
    }

    @Override
    public String toString() {
        // For product 0, category "zones" and name "quantity" this gives "0/zones/quantity"; a
        // null category prints as "null".
        return product + "/" + category + "/" + name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(product);
        dest.writeString(category);
        dest.writeString(name);
        dest.writeString(kind);
        dest.writeString(description);
        // The boolean is written as one byte, 1 or 0. createFromParcel must read the values in
        // exactly this order, and any byte other than 0 reads back as true.
        dest.writeByte((byte) (hidden ? 1 : 0));
    }

    public static final Creator<FieldInfo> CREATOR = new Creator<FieldInfo>() {
        @Override
        public FieldInfo createFromParcel(Parcel in) {
            return new FieldInfo(in.readInt(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readByte() != 0);
        }

        @Override
        public FieldInfo[] newArray(int size) {
            return new FieldInfo[size];
        }
    };
}
