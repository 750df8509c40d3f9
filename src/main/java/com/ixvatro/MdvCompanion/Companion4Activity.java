/*
 * The host activity that shows one page (MdvFragment) at a time in content_frame, chosen from a
 * sidebar that the client subclass fills. A sidebar tap, a stored last tag or a page's Command all
 * go through show(). That method clears the back stack for a major page and remembers its tag in
 * majorPageTag. A lower page is shown over it, so Back can find the major page again. The
 * settings, profile, data and i18n singletons are set up at the start of onCreate, before the
 * content view.
 */
package com.ixvatro.MdvCompanion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvatro.MdvCompanion.booking.view.BookingOnDemandFragment;
import com.ixvatro.MdvCompanion.fragments.InteractiveMapFragment;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.MdvCompanion.fragments.MentzTicketingFragment;
import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.MdvCompanion.ui.SidebarItem;
import com.ixvatro.MdvCompanion.ui.SidebarMenuItem;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.bar.MapBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.profile.MDVPushNotificationManager;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * The companion app's main activity: a toolbar, the sidebar in a drawer and one page at a time.
 * It carries out the pages' commands: SHOW_PAGE by page tag, SHOW_LOWER_PAGE with a page object,
 * COMMAND_REMOVE_FRAGMENT by tag. A client subclass fills the sidebar.
 */
public abstract class Companion4Activity extends AppCompatActivity implements MdvFragment.AppFragmentController
{
    /**
     * Kept so the sidebar click handler and onBackPressed can close the drawer.
     */
    protected DrawerLayout drawerLayout;
    /**
     * Holds the sidebar items; pages are looked up here by section tag when the fragment manager
     * has none.
     */
    protected SidebarAdapter sidebarAdapter;
    /**
     * Tag of the last major page shown; Back returns to it from a lower page that has no back
     * stack.
     */
    private String majorPageTag;

    /** Adds the client's sidebar items in order. */
    protected abstract void initSidebarItems(SidebarAdapter adapter);

    /** Opens the EOS ticket shop. */
    protected abstract void showEOSTicketing();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // These singletons are initialised before super.onCreate, which may recreate saved
        // fragments that already use them.
        AppConfig.getInstance().readSettings(this);
        ProfileManager.init(this);
        GlobalDataManager.init(this);
        I18n.init(this);
        if (CompanionAppConfig.getInstance().Custom_PushNotification_Enabled)
        {
            // the push server of the configured journey planner; checks that it still knows this device
            MDVPushNotificationManager.resetInstance(null, getApplicationContext());
            // Passes null, just as resetInstance does.
            MDVPushNotificationManager.getInstance().getDeviceIdFromDeviceToken(null);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.companion_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's hamburger icon; syncState sets the icon to the drawer's
        // current state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.sidebar_open, R.string.sidebar_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        sidebarAdapter = new SidebarAdapter(this);
        // The subclass fills the adapter before it is attached to the list.
        initSidebarItems(sidebarAdapter);
        ListView sidebarList = (ListView) findViewById(R.id.sidebar_list);
        sidebarList.setAdapter(sidebarAdapter);
        sidebarList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The drawer closes even when the item has no page.
                onSidebarItemSelected(sidebarAdapter, position);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        // On a re-creation the fragment manager restores the shown page itself, so a page is
        // picked only on a fresh start.
        if (savedInstanceState == null)
        {
            // the page the user was on last (pages store their tag as LastMajorTab), else the first item's
            String lastTag = ProfileManager.getInstance().getAppPreference("LastMajorTab");
            // A stored tag that matches no page falls through to the first sidebar item with a
            // page; if no item has one, nothing is shown.
            if (lastTag == null || !showFragment(lastTag, false))
            {
                for (int i = 0; i < sidebarAdapter.getCount(); i++)
                {
                    if (pageOf(sidebarAdapter.getItem(i)) != null)
                    {
                        onSidebarItemSelected(sidebarAdapter, i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The companion layer's own sidebar items, added after the client's as the configuration turns
     * them on.
     */
    protected void initAdditionalSidebarItems()
    {
        // Each item is added only when its setting is set, in the order ticketing, booking, map,
        // after whatever was added before.
        if (AppConfig.getInstance().MentzTicketing_BaseUrl != null)
        {
            sidebarAdapter.add(new SidebarMenuItem("Sidebar.MentzTicketing", ImageHelper.getDrawableId(this, "sidebar_mentzticketing"), new MentzTicketingFragment(this)));
        }
        if (CompanionAppConfig.getInstance().BookingOnDemand_Profile_BaseUrl != null)
        {
            sidebarAdapter.add(new SidebarMenuItem("Sidebar.BookingOnDemand", ImageHelper.getDrawableId(this, "sidebar_booking_vec"), new BookingOnDemandFragment(this)));
        }
        if (CompanionAppConfig.getInstance().HERMES_ShowMap)
        {
            sidebarAdapter.add(new SidebarMenuItem("Sidebar.InteractiveMap", ImageHelper.getDrawableId(this, "sidebar_map_vec"), new InteractiveMapFragment(this)));
        }
    }

    /** Shows the item's page; false when the item has none. */
    protected boolean onSidebarItemSelected(SidebarAdapter adapter, int position)
    {
        SidebarItem item = adapter.getItem(position);
        MdvFragment page = pageOf(item);
        if (page == null)
        {
            return false;
        }
        // A sidebar page gets no back-stack entry; if it is a major page, show also clears the
        // stack.
        show(page, page.getSectionTag(), null, false);
        // The title comes from the item's label key, not from the page.
        getSupportActionBar().setTitle(I18n.get(item.getLabelKey()));
        return true;
    }

    /** Shows the page of this tag; false when there is none. */
    public boolean showFragment(String tag, boolean addToBackStack)
    {
        return showFragment(tag, null, addToBackStack);
    }

    /**
     * Arguments, when given, are merged into the page's own bundle by show.
     */
    private boolean showFragment(String tag, Bundle arguments, boolean addToBackStack)
    {
        MdvFragment page = findPage(tag);
        if (page != null)
        {
            show(page, tag, arguments, addToBackStack);
        }
        return page != null;
    }

    private static MdvFragment pageOf(SidebarItem item)
    {
        // Only menu items carry a page; any other item yields null.
        return item instanceof SidebarMenuItem ? ((SidebarMenuItem) item).getFragment() : null;
    }

    private MdvFragment findPage(String tag)
    {
        // First the fragment currently added under this tag, such as a lower page, then the
        // sidebar pages by section tag.
        Fragment shown = getSupportFragmentManager().findFragmentByTag(tag);
        if (shown instanceof MdvFragment)
        {
            return (MdvFragment) shown;
        }
        for (int i = 0; i < sidebarAdapter.getCount(); i++)
        {
            MdvFragment page = pageOf(sidebarAdapter.getItem(i));
            if (page != null && tag.equals(page.getSectionTag()))
            {
                return page;
            }
        }
        return null;
    }

    /** A page that is not a lower page replaces everything on the back stack. */
    private void show(MdvFragment page, String tag, Bundle arguments, boolean addToBackStack)
    {
        // A page always has a bundle afterwards, so arguments can be merged into it.
        if (page.getArguments() == null)
        {
            page.setArguments(new Bundle());
        }
        if (arguments != null)
        {
            // Values in arguments overwrite keys the page already had; other keys stay.
            page.getArguments().putAll(arguments);
        }
        FragmentManager fm = getSupportFragmentManager();
        if (!page.isLowerPage())
        {
            majorPageTag = tag;
            // Pops every back-stack entry, so Back from a major page leaves the activity unless
            // the page handles it.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The tag is what findPage and COMMAND_REMOVE_FRAGMENT look the page up by later.
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.content_frame, page, tag);
        if (addToBackStack)
        {
            transaction.addToBackStack(tag);
        }
        // commit runs asynchronously, so the fragment manager shows the new page only after this
        // method returns.
        transaction.commit();
    }

    @Override
    public void onCommandTriggered(MdvFragment fragment, Command command)
    {
        // Null when the command carries no arguments; show then leaves the page's bundle as it is.
        Bundle arguments = (Bundle) command.getParameter(MdvFragment.PARAMETER_PAGE_ARGUMENTS);
        // A missing or non-Boolean value counts as false.
        boolean addToBackStack = Boolean.TRUE.equals(command.getParameter(MdvFragment.PARAMETER_ADD_TO_BACKSTACK));
        if (MdvFragment.COMMAND_SHOW_PAGE.equals(command.getName()))
        {
            showFragment((String) command.getParameter(MdvFragment.PARAMETER_PAGE_TAG), arguments, addToBackStack);
        }
        else if (MdvFragment.COMMAND_SHOW_LOWER_PAGE.equals(command.getName()))
        {
            MdvFragment page = (MdvFragment) command.getParameter(MdvFragment.PARAMETER_PAGE);
            // Marked before show so it keeps majorPageTag and the back stack, for example the stop
            // search that DepartureFragment2 opens with a back-stack entry.
            page.setLowerPage(true);
            show(page, page.getSectionTag(), arguments, addToBackStack);
        }
        else if (MdvFragment.COMMAND_REMOVE_FRAGMENT.equals(command.getName()))
        {
            // A tag that matches no added fragment does nothing.
            Fragment page = getSupportFragmentManager().findFragmentByTag((String) command.getParameter(MdvFragment.PARAMETER_PAGE_TAG));
            if (page != null)
            {
                getSupportFragmentManager().beginTransaction().remove(page).commit();
            }
        }
    }

    @Override
    public void setActionBarTitle(MdvFragment activeFragment, String title)
    {
        // A null title leaves the current title in place.
        if (title != null)
        {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void setMapBarStatusListener(MapBarController.MapBarStatusListener mapBarStatusListener)
    {
    }

    @Override
    public void unsetMapBarStatusListener()
    {
    }

    /**
     * Back closes the sidebar, else goes to the page (MdvFragment.onBackClick), else to the page
     * before: the back stack, or from a lower page to its major page.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.content_frame);
        // The page may use Back itself, for example to close a map sheet.
        if (current instanceof MdvFragment && ((MdvFragment) current).onBackClick())
        {
            return;
        }
        // A lower page added without a back-stack entry would otherwise close the activity; it
        // returns to the major page instead.
        if (current instanceof MdvFragment && ((MdvFragment) current).isLowerPage() && fm.getBackStackEntryCount() == 0 && majorPageTag != null)
        {
            showFragment(majorPageTag, false);
            return;
        }
        // Pops the back stack if it has entries, else finishes the activity.
        super.onBackPressed();
    }
}
