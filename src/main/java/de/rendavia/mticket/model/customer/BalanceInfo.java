package de.rendavia.mticket.model.customer;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.info.Balance;
import de.rendavia.mticket.model.product.CartLine;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer data form as the shop sends it (its blocks), and whether it needs a login (the
 * balance reply; enabled: the request went with credentials).
 */
public class BalanceInfo extends Balance implements Parcelable {

    private List<CartLine> fields;
    private boolean authentication_required;

    public BalanceInfo(BalanceInfo data) {
        if (data != null) {
            fields = data.fields;
            authentication_required = data.authentication_required;
        }
    }

    public List<CartLine> getFields() {
        return fields != null ? fields : new ArrayList<CartLine>();
    }

    public boolean isAuthenticationRequired() {
        return authentication_required;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeJson(dest, this);
    }

    public static final Creator<BalanceInfo> CREATOR = ParcelUtils.jsonCreator(BalanceInfo.class);
}
