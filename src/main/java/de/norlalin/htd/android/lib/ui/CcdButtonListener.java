/*
 * Click handler that, on every click, asks the owning payment-selection fragment to show a newly
 * created CcdFragment.
 */
package de.norlalin.htd.android.lib.ui;

import android.view.View;

import de.norlalin.htd.android.lib.CcdFragment;

class CcdButtonListener implements View.OnClickListener {
	final SelectPaymentFragment owner;

	CcdButtonListener(SelectPaymentFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		this.owner.showFragment(new CcdFragment());
	}
}
