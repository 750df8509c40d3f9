/*
 * Value object pairing a FieldInfo with an int code. Equality and hashing cover both fields.
 * Parcelable support writes the ident and then the code, and reads them back in that same order.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.view.FieldInfo;

/**
 * Parcelable pair of a field ident and a code.
 */
public class IdentCode implements Parcelable {
    private final FieldInfo ident;

    private final int code;

    public IdentCode(FieldInfo ident, int code) {
        this.ident = ident;
        this.code = code;
    }

    public final FieldInfo getIdent() {
        return ident;
    }

    public final int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return IdentCode.class.getSimpleName() + "{ident=" + ident + " code=" + code + "}";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + code;
        // A null ident contributes 0, consistent with equals, which treats two null idents as
        // equal.
        result = prime * result + ((ident == null) ? 0 : ident.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact runtime classes rather than using instanceof, so an instance of a
        // subclass never equals a plain IdentCode even when both fields match.
        if (getClass() != obj.getClass())
            return false;
        IdentCode other = (IdentCode) obj;
        if (code != other.code)
            return false;
        if (ident == null) {
            if (other.ident != null)
                return false;
        } else if (!ident.equals(other.ident))
            return false;
        return true;
    }

    // -- Parcelable implementation --
    public static final Creator<IdentCode> CREATOR = new Creator() {
        public IdentCode createFromParcel(Parcel in) {
            return new IdentCode(in);
        }

        public IdentCode[] newArray(int size) {
            return new IdentCode[size];
        }
    };


    /**
     * Must read in the order writeToParcel writes: the nested parcelable ident first, then the
     * int. The FieldInfo class loader is passed so the nested parcelable can be instantiated.
     */
    public IdentCode(Parcel source) {
        this.ident = source.readParcelable(FieldInfo.class.getClassLoader());
        this.code = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(ident, flags);
        dest.writeInt(code);
    }
    // -- End Parcelable implementation --
}
