package de.rendavia.mticket.model.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item the shop reports on a cart or purchase, e.g. an error of one field.
 */
public class BuyItem implements Parcelable {

    private String message;
    private boolean visible = true;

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
    }

    protected BuyItem(Parcel in) {
        message = in.readString();
        visible = in.readByte() != 0;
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
