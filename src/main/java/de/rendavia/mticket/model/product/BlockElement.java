package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of a layout block, e.g. a form field: its type (which picks the kind of field), field
 * name, label and group, and four JSON objects: "content" (what it shows: field type, options, url),
 * "params" (product ids, search urls, counts), "properties" (validators, visibility, description)
 * and "json" (its value and the date slider's settings).
 */
public class BlockElement implements Parcelable {

    private String type;
    private String name;
    private String label;
    private String group;
    private JsonObject json;
    private JsonObject content;
    private JsonObject params;
    private JsonObject properties;

    public BlockElement() {
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getGroup() {
        return group;
    }

    /** The element's value and settings; an element without them has an empty object. */
    public JsonObject getJson() {
        if (json == null) {
            json = new JsonObject();
        }
        return json;
    }

    public JsonObject getContent() {
        if (content == null) {
            content = new JsonObject();
        }
        return content;
    }

    public JsonObject getParams() {
        if (params == null) {
            params = new JsonObject();
        }
        return params;
    }

    public JsonObject getProperties() {
        if (properties == null) {
            properties = new JsonObject();
        }
        return properties;
    }

    /** The products a subproduct element offers ("product_ids"). */
    public List<Integer> getProductIds() {
        List<Integer> ids = new ArrayList<>();
        if (getParams().has("product_ids")) {
            for (JsonElement id : params.getAsJsonArray("product_ids")) {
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
        dest.writeString(group);
        for (JsonObject o : new JsonObject[]{json, content, params, properties}) {
            dest.writeString(o == null ? null : o.toString());
        }
    }

    protected BlockElement(Parcel in) {
        type = in.readString();
        name = in.readString();
        label = in.readString();
        group = in.readString();
        json = readObject(in);
        content = readObject(in);
        params = readObject(in);
        properties = readObject(in);
    }

    private static JsonObject readObject(Parcel in) {
        String j = in.readString();
        return j == null ? null : JsonParser.parseString(j).getAsJsonObject();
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
