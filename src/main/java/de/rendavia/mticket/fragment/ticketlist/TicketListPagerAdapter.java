/*
 * Builds the ticket list pager's tabs once, in the order VALID, CREDIT and EXPIRED, with CREDIT
 * only when the current backend supports credit tickets. Each position maps to a new tab fragment
 * and an upper-cased title, and indexOfTab and getTabId convert between positions and tab ids for
 * TicketListFragment2. An id the adapter cannot handle raises IllegalStateException with a message
 * that describes the tabs.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ListPartitioner;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for TicketList viewpager fragment.
 */
public class TicketListPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = TicketListPagerAdapter.class.getSimpleName();

    private final Context context;
    /**
     * Fixed at construction; a later backend change does not alter it.
     */
    private final ArrayList<TicketListTabId> tabs = new ArrayList<TicketListTabId>();

    public TicketListPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;

        // prepare the tabs
        tabs.add(TicketListTabId.VALID);
        // Example: with credit tickets the positions are VALID 0, CREDIT 1, EXPIRED 2; without
        // them EXPIRED is 1.
        if (BackendManager.getInstance().supportsCreditTickets()) {
            tabs.add(TicketListTabId.CREDIT);
        }
        tabs.add(TicketListTabId.EXPIRED);
    }

    @Override
    public Fragment getItem(int position) {

        TicketListFragment fragment;
        // A position out of range throws from ArrayList.get.
        final TicketListTabId id = tabs.get(position);

        switch (id) {
            case VALID:
            case EXPIRED:
                // VALID and EXPIRED share one fragment class, told apart by the id passed in.
                fragment = new ValidTicketListFragment(id);
                break;
            case CREDIT:
                fragment = new CreditTicketListFragment(id);
                break;
            default:
                throw createUnknownTabException(id);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        final CharSequence result;

        final TicketListTabId id = tabs.get(position);
        switch (id) {
            case VALID:
                result = loadTabTitle(R.string.tab_name_current);
                break;
            case EXPIRED:
                result = loadTabTitle(R.string.tab_name_expired);
                break;
            case CREDIT:
                result = loadTabTitle(R.string.tab_name_credit);
                break;
            default:
                throw createUnknownTabException(id);
        }

        return result;
    }

    private String loadTabTitle(int resourceId) {
        // Upper-cased with German rules whatever the device locale is.
        return context.getString(resourceId).toUpperCase(Locale.GERMANY);
    }

    public final int indexOfTab(TicketListTabId tab) {
        // -1 when the tab is not in this adapter.
        return tabs.indexOf(tab);
    }

    public final TicketListTabId getTabId(int position) {
        return tabs.get(position);
    }

    private IllegalStateException createUnknownTabException(final TicketListTabId id) {
        final List<TicketListTabId> knownTabs = ListPartitioner.asList(new TicketListTabId[]{
                TicketListTabId.VALID,
                TicketListTabId.CREDIT,
                TicketListTabId.EXPIRED
        });

        // Lists the failing tab, this adapter's tabs, the expected tabs and all enum values.
        final String message = "tab=" + describeTab(id) + " tabs=" + describeTabs(tabs)
                + " known=" + describeTabs(knownTabs)
                + " enumValues=" + describeTabs(Arrays.asList(TicketListTabId.values()));
        return new IllegalStateException(message);
    }

    private static String describeTabs(List<TicketListTabId> tabs) {
        StringBuilder sb = new StringBuilder("[");
        for (TicketListTabId tab : tabs) {
            // Length 1 means only "[" has been written, so the separator goes before every element
            // but the first, giving "[A, B]".
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(describeTab(tab));
        }
        sb.append("]");

        return sb.toString();
    }

    private static String describeTab(TicketListTabId tab) {
        final String result;
        if (tab == null) {
            result = "null";
        } else {
            // Gives "Tab@" plus the identity hash, then the name and its int value in braces; null
            // gives "null".
            result = "Tab@" + System.identityHashCode(tab) + "{" + tab.toString() + "(" + tab.toInt() + ")}";
        }

        return result;
    }
}
