/*
 * On click it reads the active region id from the preferences and loads that region. If the region
 * has a registration address, that page opens in the in-app web view under the region's name.
 */
package de.norlalin.htd.android.lib.ui;

import android.view.View;

import de.norlalin.htd.android.lib.WebLinkTarget;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Kvp;
import de.norlalin.htd.android.lib.util.DateUtil;

/**
 * Login or registration: the region's registration page.
 */
class LoginRegisterButtonListener implements View.OnClickListener {
    final SelectPaymentFragment owner;

    LoginRegisterButtonListener(SelectPaymentFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        int kvp = DateUtil.getPreferences(owner.getActivity()).getInt("ACTIVE_KVP", -1);
        Kvp region = DatabaseHelper.getInstance(owner.getActivity()).getKvp(kvp);
        // A missing region (id -1 when none is active) or one without a registration address makes
        // the click do nothing.
        if (region != null && region.getRegistrationUrl() != null) {
            WebLinkTarget target = new WebLinkTarget();
            target.setTitle(region.getName());
            target.setUrl(region.getRegistrationUrl());
            target.setForceWebView(true);
            owner.showFragment(target);
        }
    }
}
