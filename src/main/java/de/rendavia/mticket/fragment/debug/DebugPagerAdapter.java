/*
 * Supplies the three debug tabs to a ViewPager: position 0 is app info, 1 is the log and 2 is
 * debug options, each with a title string from the resources. getItem, getPageTitle and getCount
 * must agree on these positions. A position outside 0 to 2 yields a null fragment and the
 * superclass title.
 */
package de.rendavia.mticket.fragment.debug;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.fragment.debug.log.LogFragment;
import de.rentero.mobile.android.R;

public final class DebugPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept only to resolve the tab title strings.
     */
    private final Context context;

    public DebugPagerAdapter(final Context context, final FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    /**
     * FragmentPagerAdapter calls this only when no fragment for the position exists yet in the
     * FragmentManager, so each call creates a fresh instance.
     */
    @Override
    public Fragment getItem(int position) {

        BaseFragment debugChildFragment;
        switch (position) {
            case 0:
                debugChildFragment = new AppInfoFragment();
                break;
            case 1:
                debugChildFragment = new LogFragment();
                break;
            case 2:
                debugChildFragment = new DebugOptionsFragment();
                break;
            default:
                debugChildFragment = null;
        }
        return debugChildFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        final CharSequence pageTitle;
        switch (position) {
            case 0:
                pageTitle = context.getString(R.string.rentero_tab_version);
                break;
            case 1:
                pageTitle = context.getString(R.string.rentero_tab_log);
                break;
            case 2:
                pageTitle = context.getString(R.string.rentero_tab_debug);
                break;
            default:
                pageTitle = super.getPageTitle(position);
        }
        return pageTitle;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem and getPageTitle; DebugPagerFragment also derives its
        // offscreen page limit from this count.
        return 3;
    }
}
