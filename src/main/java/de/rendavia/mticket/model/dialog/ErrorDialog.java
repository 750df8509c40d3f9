/*
 * Holds the title, message and optional action of a dialog the shop asks for, and carries these
 * between Android components as a Parcel.
 */
package de.rendavia.mticket.model.dialog;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The dialog a shop error reply asks the app to show: title, message and an optional action (a
 * DialogAction key) with the label of its button.
 */
public class ErrorDialog implements Parcelable {

    private String title;
    private String message;
    private String action;
    private String action_label;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getAction() {
        return action;
    }

    public String getActionLabel() {
        return action_label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in the Parcel constructor; swapping
        // either side would mix up the fields.
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(action);
        dest.writeString(action_label);
    }

    /**
     * Reached through CREATOR when a Parcel is turned back into a dialog.
     */
    protected ErrorDialog(Parcel in) {
        title = in.readString();
        message = in.readString();
        action = in.readString();
        action_label = in.readString();
    }

    public static final Creator<ErrorDialog> CREATOR = new Creator<ErrorDialog>() {
        @Override
        public ErrorDialog createFromParcel(Parcel in) {
            return new ErrorDialog(in);
        }

        @Override
        public ErrorDialog[] newArray(int size) {
            return new ErrorDialog[size];
        }
    };
}
