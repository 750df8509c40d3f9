/*
 * Hosts the debug tabs in a ViewPager filled by DebugPagerAdapter, using the child fragment
 * manager so the tab fragments are nested in this one.
 */
package de.rendavia.mticket.fragment.debug;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.BaseFragment;
import de.rentero.mobile.android.R;

public class DebugPagerFragment extends BaseFragment {

    public static final String TAG = DebugPagerFragment.class.getSimpleName();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_debug_pager, container, false);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.rentero_debug_pager);
        final DebugPagerAdapter debugPagerAdapter = new DebugPagerAdapter(getActivity(), getChildFragmentManager());
        // With three pages the limit is 2, so every page stays created while the pager is shown
        // and switching tabs does not rebuild them.
        pager.setOffscreenPageLimit(debugPagerAdapter.getCount() - 1);
        pager.setAdapter(debugPagerAdapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        // Asks the navigation controller to refresh when leaving the debug screen, before the
        // superclass stop runs.
        getNavigationController().refresh();
        super.onStop();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
