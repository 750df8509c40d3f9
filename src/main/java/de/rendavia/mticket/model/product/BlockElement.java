package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of a layout block, e.g. a form field: its type, field name, label and its
 * parameters as JSON ("json": value, rules, product ids ...).
 */
public class BlockElement implements Parcelable {

    private String type;
    private String name;
    private String label;
    private JsonObject json;

    public BlockElement() {
    }

    public String getType() {
        return type;
    }

    public String getFieldName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /** The element's parameters; an element without them has an empty object. */
    public JsonObject getJson() {
        if (json == null) {
            json = new JsonObject();
        }
        return json;
    }

    /** The products a subproduct element offers ("product_ids"). */
    public List<Integer> getProductIds() {
        List<Integer> ids = new ArrayList<>();
        if (getJson().has("product_ids")) {
            for (JsonElement id : json.getAsJsonArray("product_ids")) {
                ids.add(id.getAsInt());
            }
        }
        return ids;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(label);
        dest.writeString(json == null ? null : json.toString());
    }

    protected BlockElement(Parcel in) {
        type = in.readString();
        name = in.readString();
        label = in.readString();
        String j = in.readString();
        json = j == null ? null : JsonParser.parseString(j).getAsJsonObject();
    }

    public static final Creator<BlockElement> CREATOR = new Creator<BlockElement>() {
        @Override
        public BlockElement createFromParcel(Parcel in) {
            return new BlockElement(in);
        }

        @Override
        public BlockElement[] newArray(int size) {
            return new BlockElement[size];
        }
    };
}
