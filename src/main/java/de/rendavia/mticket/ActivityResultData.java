/*
 * Carries the three values of an activity result (request code, result code and the returned
 * Intent) as one immutable object that can be written into a Parcel and rebuilt from it. Equality
 * and hashing look only at the two codes and at whether an Intent is present, so two results with
 * the same codes but different Intents count as equal.
 */
package de.rendavia.mticket;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class ActivityResultData implements Parcelable {

    private final int requestCode;
    private final int resultCode;
    private final Intent data;

    public ActivityResultData(final int requestCode, final int resultCode, final Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public final int getRequestCode() {
        return requestCode;
    }

    public final int getResultCode() {
        return resultCode;
    }

    public final Intent getData() {
        return data;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + resultCode;
        result = prime * result + requestCode;
        // Only the presence of data enters the hash, matching equals. For example, requestCode 24,
        // resultCode -1 and no Intent give 31*1-1 = 30, then 31*30+24 = 954, then 31*954+1231 =
        // 30805.
        result = prime * result + (data == null ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            final ActivityResultData other = (ActivityResultData) obj;
            return (requestCode == other.requestCode
                && resultCode == other.resultCode
                && (data == null? true : false) == (other.data == null? true : false));
        }
    }

    @Override
    public String toString() {
        return ActivityResultData.class.getSimpleName()
               +"{requestCode=" + requestCode + " resultCode=" + resultCode
               + " data=" + data
               + "}";
    }

    /**
     * Reads the fields in the order writeToParcel writes them: request code, result code, then the
     * Intent. Changing one order without the other scrambles the values.
     */
    public ActivityResultData(final Parcel whence) {
        requestCode = whence.readInt();
        resultCode = whence.readInt();
        data = whence.readParcelable(Intent.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(requestCode);
        dest.writeInt(resultCode);
        dest.writeParcelable(data, flags);
    }

    /**
     * Required by the Parcelable contract; Parcel readers find it by this exact public static name
     * and rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<ActivityResultData> CREATOR = new Parcelable.Creator<ActivityResultData>() {

        @Override
        public ActivityResultData createFromParcel(final Parcel source) {
            return new ActivityResultData(source);
        }

        @Override
        public ActivityResultData[] newArray(final int size) {
            return new ActivityResultData[size];
        }
    };
}
