/*
 * A compound view that inflates its own layout into itself and keeps the logo image and the
 * checked marker found in that layout. PaymentListAdapter sets the logo from a resource or a
 * drawable and shows the marker only for the default payment.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.rentero.mobile.android.R;

public class PaymentLogoView extends RelativeLayout {

	private ImageView logoView;
	private ImageView checkedView;

	public PaymentLogoView(Context context) {
		super(context);
		initView(context);
	}

	public PaymentLogoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		// The layout is attached to this view, so its contents become children of this
		// RelativeLayout. The setters depend on the views looked up right after this.
		inflater.inflate(R.layout.rentero_payment_logo_view, this, true);

		checkedView = (ImageView) findViewById(R.id.payment_logo_view_checked);
		logoView = (ImageView) findViewById(R.id.img_logo);
	}

	public final void hideChecked() {
		// checkedView is null-checked but logoView is not, so the layout must contain img_logo.
		if (checkedView != null) {
			checkedView.setVisibility(View.GONE);
		}
	}

	public final void showChecked() {
		if (checkedView != null) {
			checkedView.setVisibility(View.VISIBLE);
		}
	}

	public final void setLogoResource(int resourceId) {
		// Makes the whole view visible again whenever a logo is set, in case it was hidden.
		setVisibility(View.VISIBLE);
		logoView.setImageResource(resourceId);
	}

	public final void setLogoDrawable(Drawable drawable) {
		setVisibility(View.VISIBLE);
		logoView.setImageDrawable(drawable);
	}

}
