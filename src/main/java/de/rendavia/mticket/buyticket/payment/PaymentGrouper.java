/*
 * Sorts payments into at most two categories, stored and possible, labelled with strings from
 * resources. Categories appear in the order their first payment is met, and payments keep their
 * input order within each category.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.mticket.model.payment.Payment;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * utility to group payments into the categories
 *
 */
public class PaymentGrouper {

	private static final String LOG_TAG = PaymentGrouper.class.getSimpleName();

	// no instance
	private PaymentGrouper() {

	}

	public static ArrayList<PaymentCategory> groupPayments(Context context, boolean iKnowItAllReturnAll, List<Payment> payments) {
		ArrayList<PaymentCategory> categories = new ArrayList<>();

		if (payments != null) {
			for (Payment payment : payments) {
				if (payment != null) {
					// Null entries are always skipped. Unless iKnowItAllReturnAll is set, payments
					// that are neither possible nor stored are left out as well.
					if (iKnowItAllReturnAll || payment.isPossible() || payment.isStored()) {
						addToGroup(context, categories, payment);
					}
				}
			}
		}

		return categories;
	}

	private static void addToGroup(Context context, List<PaymentCategory> categories, Payment payment) {

		// A stored payment goes under the stored label even if it is also possible.
		String label = payment.isStored() ?
				context.getString(R.string.stored_payments) : context.getString(R.string.possible_payments);

		PaymentCategory category = null;
		for (PaymentCategory cat : categories) {
			if (cat.getName().equals(label)) {
				category = cat;
				break;
			}
		}

		if (category != null) {
			category.addMethod(payment);
		} else {
			category = new PaymentCategory(label);
			category.addMethod(payment);
			categories.add(category);
		}
	}
}
