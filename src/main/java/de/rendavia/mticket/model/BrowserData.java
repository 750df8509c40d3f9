package de.rendavia.mticket.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;

/**
 * A payment page the shop redirects to: its address and title, how it is shown (mode "browser":
 * the device's browser, else inside the app), the address that ends it (done URL) and the
 * provider's session address.
 */
public class BrowserData implements Parcelable {

    private String mode;
    private String url;
    private String title;
    private String done_url;
    private String session_url;
    private String extra;

    public String getMode() {
        return mode;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDoneUrl() {
        return done_url;
    }

    public String getSessionUrl() {
        return session_url;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeJson(dest, this);
    }

    public static final Creator<BrowserData> CREATOR = ParcelUtils.jsonCreator(BrowserData.class);
}
