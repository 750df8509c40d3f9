/*
 * Flattens a list of PaymentCategory objects into one list in which each category header is
 * followed by its payments, and renders that list with two row types. Payment rows show a logo,
 * name, hint, fee hint, default marker and an availability message from
 * PaymentAvailabilityChecker. Header rows show only the name and are disabled. Logos found by
 * getLogoKey are decoded once and kept in drawableCache, while those found by getLogoName come
 * from ImageLoader. The listener callbacks refresh the rows when images or files change.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.rendavia.mticket.FileResultListener;
import de.rendavia.mticket.PaymentAvailabilityChecker;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.image.ImageLoader;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.ui.util.UiUtils;
import de.rentero.mobile.android.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PaymentListAdapter extends ArrayAdapter<Object> implements ImageLoader.ImageLoadListener, FileResultListener {

	private static final String LOG_TAG = PaymentListAdapter.class.getSimpleName();

	private final PaymentAvailabilityChecker feeHelper;
	/**
	 * This is the same list passed to the ArrayAdapter superclass, so changes here show through
	 * getItem and getCount.
	 */
	private final ArrayList<Object> items;

	/**
	 * Maps a logo key to its decoded Drawable. A null value records that no stream was found or
	 * decoding failed, so that stream is not opened again.
	 */
	private final Map<String, Drawable> drawableCache = new ArrayMap<String, Drawable>();
	/**
	 * Set when a file arrives for a key already in drawableCache; onError checks it to decide
	 * whether to drop the cache.
	 */
	private boolean hasPendingChanges = false;

	public static PaymentListAdapter create(FragmentActivity activity, ArrayList<PaymentCategory> categories) {
		ArrayList<Object> items = new ArrayList<Object>();
		return new PaymentListAdapter(activity, categories, items);
	}

	private PaymentListAdapter(Context context, ArrayList<PaymentCategory> categories, ArrayList<Object> items) {
		// Resource 0 is passed because getView inflates its own layouts.
		super(context, 0, items);
		feeHelper = new PaymentAvailabilityChecker(context);
		this.items = items;
		populateItems(categories);
	}

	public final PaymentAvailabilityChecker getFeeHelper() {
		return feeHelper;
	}

	private void populateItems(ArrayList<PaymentCategory> categories) {
		// Clearing first makes updateItems replace the contents rather than append to them.
		// Example: categories A{p1,p2} and B{p3} give [A, p1, p2, B, p3].
		items.clear();

		if (categories != null) {
			List<Object> items = this.items;

			int n = categories.size();
			for (int i = 0; i < n; ++i) {
				PaymentCategory category = categories.get(i);
				items.add(category);
				items.addAll(category.getMethods());
			}
		}
	}

	public final void updateItems(ArrayList<PaymentCategory> categories) {
		populateItems(categories);
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Object object = getItem(position);
		if (object instanceof Payment) {
			// Type 0 is used for payment rows and 1 for headers. With getViewTypeCount at 2, a
			// recycled view is reused only for a row of the same type, so the ViewHolder cast
			// below holds.
			return 0;
		}
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object o = getItem(position);
		if (o instanceof Payment) {
			Payment payment = (Payment) o;

			ViewHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.fragment_paymentlist_row, parent, false /* Attach to root */);

				holder = new ViewHolder();
				holder.logoView = (PaymentLogoView) convertView.findViewById(R.id.rentero_payment_logo);
				holder.nameView = (TextView) convertView.findViewById(R.id.rentero_payment_name);
				holder.hintView = (TextView) convertView.findViewById(R.id.rentero_payment_hint);
				holder.feeHintView = (TextView) convertView.findViewById(R.id.rentero_payment_fee_hint);
				holder.defaultView = (TextView) convertView.findViewById(R.id.rentero_payment_isdefault);
				holder.featureView = (TextView) convertView.findViewById(R.id.rentero_payment_feature_desc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Drawable drawable = null;
			String url = payment.getLogoKey();
			// The logo key takes precedence over the logo name. A key with no printable characters
			// falls through to the name.
			if (url != null && TextUtils.isGraphic(url)) {
				drawable = drawableCache.get(url);

				// containsKey separates an unknown key from one cached as null, so a failed load
				// is not retried on every bind.
				if (drawable == null && !drawableCache.containsKey(url)) {
					InputStream logoStream = RenteroLibraryFacade.openResourceStream(getContext(), url);
					if (logoStream != null) {
						try {
							drawable = Drawable.createFromStream(logoStream, null);
						} finally {
							try {
								logoStream.close();
							} catch (IOException ignored) {
							}
						}
					}
					drawableCache.put(url, drawable);
				}
			} else if (payment.getLogoName() != null && TextUtils.isGraphic(payment.getLogoName())) {
				String name = payment.getLogoName();
				ImageLoader loader = ImageLoader.getInstance();
				drawable = loader.loadDrawable(name);
			}

			// Without a drawable, the unknown-payment logo is set, which also replaces any logo
			// left from a recycled row.
			if (drawable != null) {
				holder.logoView.setLogoDrawable(drawable);
			} else {
				holder.logoView.setLogoResource(R.drawable.payment_logo_unknown);
			}

			if (payment.isDefault()) {
				holder.logoView.showChecked();
			} else {
				holder.logoView.hideChecked();
			}

			holder.nameView.setText(payment.getName());

			if (payment.hasHint()) {
				holder.hintView.setText(payment.getHint());
				holder.hintView.setVisibility(View.VISIBLE);
			} else {
				holder.hintView.setVisibility(View.GONE);
			}

			if (payment.hasFeeInfo() && payment.getFee().isValid()) {
				holder.feeHintView.setText(payment.getFee().getFeeHint());
				holder.feeHintView.setVisibility(View.VISIBLE);
			} else {
				holder.feeHintView.setVisibility(View.GONE);
			}

			if (payment.isDefault()) {
				holder.defaultView.setVisibility(View.VISIBLE);
			} else {
				holder.defaultView.setVisibility(View.GONE);
			}

			// A result of 0 means the feature is available: the message is hidden and the name
			// gets the fixed colour. Any other value shows the checker's error message and sets
			// the name to the theme's description colour.
			int error = feeHelper.checkAvailability(Collections.singletonList(payment.getFeatureId()));
			holder.featureView.setVisibility(((error == 0) ? View.GONE : View.VISIBLE));
			if (error == 0) {
				holder.nameView.setTextColor(0xFF333333);
			} else {
				int textColor = UiUtils.getThemeColor(getContext(), R.attr.rentero_text_color_description);
				holder.nameView.setTextColor(textColor);
				holder.featureView.setText(feeHelper.getErrorMessage());
			}

		} else {
			PaymentCategory category = (PaymentCategory) o;

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.fragment_productlist_category, parent, false /* Attach to root */);
			}

			// Header rows keep no holder, so the view is looked up on every bind.
			TextView categoryNameView = (TextView) convertView.findViewById(R.id.rentero_product_list_category);

			categoryNameView.setText(category.getName());
			categoryNameView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only payment rows can be clicked; category headers cannot.
		return getItem(position) instanceof Payment;
	}

	@Override
	public final void onFileReady(Resource payment, File file) {
		// Only keys already in the cache are flagged; a file for a logo never shown here changes
		// nothing.
		if (drawableCache.containsKey(payment.getIdentifier())) {
			hasPendingChanges = true;
		}
	}

	@Override
	public final void onError() {
		// Acts only after onFileReady has flagged a change. It then drops every cached drawable
		// and refreshes, so getView decodes the logos again.
		if (hasPendingChanges) {
			hasPendingChanges = false;
			drawableCache.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public final void onImageLoaded() {
		// Refreshes so that rows using ImageLoader logos pick up images that have finished
		// loading.
		notifyDataSetChanged();
	}

	private final class ViewHolder {

		PaymentLogoView logoView;
		TextView nameView;
		TextView hintView;
		TextView feeHintView;
		TextView defaultView;
		TextView featureView;

	}
}
