package de.rendavia.mticket;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListPagerFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment2;

/**
 * The screens of RenteroActivity: one fragment at a time in the content container; each screen
 * shown over another goes on the back stack under its tag.
 */
public class EosFragmentManager {

    private final RenteroActivity activity;
    private final int containerId;
    private boolean recreating;
    private boolean screenShown;

    public EosFragmentManager(RenteroActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
    }

    private FragmentManager manager() {
        return activity.getSupportFragmentManager();
    }

    /** Shows the fragment over the current screen, which goes on the back stack. */
    public void showFragment(Fragment fragment, String tag) {
        addFragment(fragment, null, true, tag);
    }

    /** As showFragment(fragment, tag), with args added to the fragment's arguments. */
    public void showFragment(Fragment fragment, Bundle args, String tag) {
        addFragment(fragment, args, true, tag);
    }

    public void addFragment(Fragment fragment, String tag) {
        addFragment(fragment, null, true, tag);
    }

    /**
     * Shows the fragment in the container. The current screen goes on the back stack when
     * addToBackStack is set; the first screen never does.
     */
    public void addFragment(Fragment fragment, Bundle args, boolean addToBackStack, String tag) {
        if (recreating || activity.isFinishing()) {
            return;
        }
        if (args != null) {
            if (fragment.getArguments() == null) {
                fragment.setArguments(new Bundle());
            }
            fragment.getArguments().putAll(args);
        }
        FragmentTransaction transaction = manager().beginTransaction().replace(containerId, fragment, tag);
        if (addToBackStack && (screenShown || manager().findFragmentById(containerId) != null)) {
            transaction.addToBackStack(tag);
        }
        screenShown = true;
        transaction.commitAllowingStateLoss();
    }

    /** Shows the fragment in place of the current screen, which is dropped. */
    public void replaceFragment(Fragment fragment, String tag) {
        replaceFragment(fragment, null, tag);
    }

    /**
     * As replaceFragment(fragment, tag), with args added. A current screen that was shown over
     * another is first taken off the back stack, so back goes to the screen beneath it.
     */
    public void replaceFragment(Fragment fragment, Bundle args, String tag) {
        boolean stacked = getBackStackEntryCount() > 0;
        if (stacked) {
            popBackStack();
        }
        addFragment(fragment, args, stacked, tag);
    }

    public void popBackStack() {
        if (!recreating) {
            manager().popBackStack();
        }
    }

    /** Goes back to the screen shown under tag (kept); nothing happens when it is not stacked. */
    public void popBackStackTo(String tag) {
        manager().popBackStack(tag, 0);
    }

    /** Goes back to the first screen. */
    public void clearBackStack() {
        manager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public int getBackStackEntryCount() {
        return manager().getBackStackEntryCount();
    }

    /** After a purchase: the ticket list alone. */
    public void showTicketList() {
        clearBackStack();
        addFragment(new TicketListFragment2(), null, false, TicketListFragment2.TAG);
    }

    /** The product list (the screen the buy flow starts from), if shown or stacked. */
    public Fragment getMainFragment() {
        return manager().findFragmentByTag(ProductListPagerFragment.TAG);
    }

    public ProductFragment findProductFragment() {
        return (ProductFragment) manager().findFragmentByTag(ProductFragment.TAG);
    }

    public SummaryFragment findSummaryFragment() {
        return (SummaryFragment) manager().findFragmentByTag(SummaryFragment.TAG);
    }

    /** While the activity is recreated, no screen is changed any more. */
    public void setRecreating(boolean recreating) {
        this.recreating = recreating;
    }
}
