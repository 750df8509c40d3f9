/*
 * Describes one shop file and passes it between components through a Parcel; all five fields are
 * set only by the constructor and have no setters.
 */
package de.rendavia.mticket.model.resource;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file of the shop (e.g. a logo): its identifier, the SHA-1 of its content, type, size and URL.
 */
public class Resource implements Parcelable {

    private String identifier;
    private String hash;
    private String mimetype;
    private int size;
    private String url;

    public Resource(String identifier, String hash, String mimetype, int size, String url) {
        this.identifier = identifier;
        this.hash = hash;
        this.mimetype = mimetype;
        this.size = size;
        this.url = url;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getHash() {
        return hash;
    }

    public String getMimeType() {
        return mimetype;
    }

    public int getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order matches the constructor's parameters, because CREATOR feeds the reads
        // straight into it.
        dest.writeString(identifier);
        dest.writeString(hash);
        dest.writeString(mimetype);
        dest.writeInt(size);
        dest.writeString(url);
    }

    public static final Creator<Resource> CREATOR = new Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the strings and the int are read in the
            // same order writeToParcel wrote them.
            return new Resource(in.readString(), in.readString(), in.readString(), in.readInt(), in.readString());
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };
}
