package de.rendavia.mticket.model.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item the shop reports on a cart or purchase, e.g. an error of one field: the form field it
 * belongs to is named by group and field.
 */
public class BuyItem implements Parcelable {

    private String message;
    private boolean visible = true;
    private String group;
    private String field;

    /** For Gson, which so keeps visible's default. */
    private BuyItem() {
    }

    public BuyItem(String message) {
        this.message = message;
    }

    public String getGroup() {
        return group;
    }

    public String getField() {
        return field;
    }

    public boolean hasMessage() {
        return message != null && !message.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeString(group);
        dest.writeString(field);
    }

    protected BuyItem(Parcel in) {
        message = in.readString();
        visible = in.readByte() != 0;
        group = in.readString();
        field = in.readString();
    }

    public static final Creator<BuyItem> CREATOR = new Creator<BuyItem>() {
        @Override
        public BuyItem createFromParcel(Parcel in) {
            return new BuyItem(in);
        }

        @Override
        public BuyItem[] newArray(int size) {
            return new BuyItem[size];
        }
    };
}
