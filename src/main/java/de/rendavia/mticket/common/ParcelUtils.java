package de.rendavia.mticket.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.lang.reflect.Array;
import java.util.List;

public final class ParcelUtils {

    private ParcelUtils() {
    }

    /**
     * Writes the list with a null marker, so a null list reads back as null.
     */
    public static void writeList(Parcel dest, List<? extends Parcelable> list, int flags) {
        dest.writeInt(list == null ? -1 : list.size());
        if (list != null) {
            for (Parcelable p : list) {
                dest.writeParcelable(p, flags);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> List<T> readList(Parcel in, ClassLoader loader) {
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        List<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add((T) in.readParcelable(loader));
        }
        return list;
    }

    /**
     * A deep copy by a round trip through the given parcel, which is rewound afterwards.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T copy(Parcel parcel, T value, ClassLoader loader) {
        parcel.setDataPosition(0);
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        T copy = (T) parcel.readParcelable(loader);
        parcel.setDataPosition(0);
        return copy;
    }

    /** Writes a Gson model as its JSON (read back by jsonCreator). */
    public static void writeJson(Parcel dest, Object model) {
        dest.writeString(GsonProvider.getGson().toJson(model));
    }

    /** The creator of a Gson model written by writeJson. */
    public static <T> Parcelable.Creator<T> jsonCreator(final Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                return GsonProvider.getGson().fromJson(in.readString(), type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
