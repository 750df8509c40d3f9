/*
 * A named group of Payment objects that can be passed through a Bundle or Intent as a Parcelable.
 * The name defaults to an empty string and the list to an empty list, and addMethod skips nulls.
 * The parcel holds the name, a one-byte flag saying whether the list exists, then the list; the
 * Parcel constructor reads them back in the same order.
 */
package de.rendavia.mticket.buyticket.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.payment.Payment;

import java.util.ArrayList;
import java.util.List;

public final class PaymentCategory implements Parcelable {
	private String name = "";
	private List<Payment> methods = new ArrayList<>();

	public PaymentCategory() {
	}

	public PaymentCategory(String name) {
		if (name != null) {
			this.name = name;
		}
	}

	public final String getName() {
		return name;
	}

	public final List<Payment> getMethods() {
		return methods;
	}

	public final void addMethod(Payment method) {
		if (method != null) {
			this.methods.add(method);
		}
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		// The flag byte lets a null list round-trip: 0 restores methods as null, and 1 is followed
		// by the list's contents.
		if (methods == null) {
			dest.writeByte((byte) 0x00);
		} else {
			dest.writeByte((byte) 0x01);
			dest.writeList(methods);
		}
	}

	protected PaymentCategory(Parcel in) {
		this.name = in.readString();
		if (in.readByte() == 0x01) {
			this.methods = new ArrayList<>();
			in.readList(methods, Payment.class.getClassLoader());
		} else {
			methods = null;
		}
	}

	public static final Parcelable.Creator<PaymentCategory> CREATOR = new Parcelable.Creator<PaymentCategory>() {
		@Override
		public final PaymentCategory createFromParcel(Parcel source) {
			return new PaymentCategory(source);
		}

		@Override
		public final PaymentCategory[] newArray(int size) {
			return new PaymentCategory[size];
		}
	};
}
