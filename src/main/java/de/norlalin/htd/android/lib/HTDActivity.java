/*
 * onCreate initialises AppHelper, wires the buttons, and loads the configuration that builds the
 * drawer. It then picks the first screen from a connector or a start code, falling back to the
 * main menu. Navigation screens go through openFragment, which clears the back stack; showFragment
 * and pushFragment stack screens on top. The tariff update at start reports back through
 * onComplete, which rebuilds the menus and asks for the ticket template once.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.adapter.PermissionHelper;
import de.norlalin.htd.android.lib.config.ConfigLoader;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.update.UpdateCallback;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.update.UpdateTemplateManager;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.MenuOrder;
import de.norlalin.htd.android.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host of the HTD library. Started by an explicit intent, optionally with "startWithFragment"
 * (a start code of AppHelper.createFragment) and "url" (the dataportal to use), or by another
 * app with a connector's extras ("startFunction" ...), whose result goes back at once for the
 * codes that show no screen. It shows the screens, their title, the navigation buttons and the
 * drawer (MenuOrder), keeps the tariff of the active region up to date and fetches the news
 * (messages, whose notification leads back here) at start.
 */
public class HTDActivity extends FragmentActivity implements View.OnClickListener, UpdateCallback {
    /** false when the last start code showed no screen (the connector's codes). */
    public static boolean finish = true;

    /**
     * setActiveButton keeps exactly one of these selected, or none. btn_Mehr is not among them
     * because it only opens the drawer.
     */
    private static final int[] NAV_BUTTONS = {R.id.btn_Home, R.id.btn_TicketKauf, R.id.btn_Favoriten,
        R.id.btn_GekaufteTickets, R.id.btn_Regionen, R.id.btn_Mitteilungen};

    private String titleText = "";
    /**
     * The list itself is returned, so callers share and change it.
     */
    private final List<String> allowedTransitions = new ArrayList<String>();
    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();
    private DrawerLayout drawer;
    private ListView drawerList;
    /**
     * Keeps the template request to at most once per activity instance.
     */
    private boolean templateChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppHelper is initialised before anything reads the server address or the saved target.
        AppHelper.init(getApplicationContext());
        AppHelper.restoreTargetUrl(savedInstanceState);
        setContentView(R.layout.htd_activity);
        drawer = (DrawerLayout) findViewById(R.id.htd_drawer);
        drawerList = (ListView) findViewById(R.id.htd_drawer_list);
        for (int id : NAV_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.btn_Mehr).setOnClickListener(this);
        // The configuration must be loaded before applyConfig builds the drawer from the menu
        // order.
        ConfigLoader.load(this);
        applyConfig();

        Intent intent = getIntent();
        // The url extra is saved even on recreation, because this happens before the early return
        // below.
        String url = intent.getStringExtra("url");
        if (StringUtil.isNotEmpty(url)) {
            AppHelper.saveServerUrl(url);
        }
        // After recreation the fragment manager restores the screens, so no new first screen is
        // set and no update or news check starts.
        if (savedInstanceState != null) {
            return;
        }
        ExternalConnector connector = ExternalConnector.from(intent);
        Fragment first;
        if (connector != null) {
            first = AppHelper.createFragment(connector);
            // Checked after createFragment, since the flag describes the last start code. Such
            // calls, and code 80, send the connector's result back and close without showing a
            // screen.
            if (!finish || connector.getStartFunction() == 80) {
                setResult(RESULT_OK, AppHelper.processConnector(this, connector).toIntent());
                finish();
                return;
            }
        } else {
            first = AppHelper.createFragment(intent.getIntExtra("startWithFragment", 0));
        }
        // A null screen falls back to the main menu. With no extra, the start code is 0.
        if (first == null) {
            first = new MainMenuFragment();
        }
        // The first screen is not added to the back stack, so Back from it leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.htd_content, first).commit();
        // Passing this as the callback makes the update's completion call onComplete.
        new UpdateManager(this, this).startUpdate(this, getWindowManager().getDefaultDisplay(), -1, 0, false);
        new UpdateManager(this, null).checkNews(false);
    }

    /** A notification's intent reaching the running activity: the screen of its start code. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the notification's intent. Button id 0 marks
        // no button.
        setIntent(intent);
        if (intent.hasExtra("startWithFragment")) {
            openFragment(AppHelper.createFragment(intent.getIntExtra("startWithFragment", 0)), 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the server address without "/portals/dataportal" under "targetUrl"; onCreate
        // hands the saved bundle to AppHelper.restoreTargetUrl.
        outState.putString("targetUrl", AppHelper.getServerUrl().replace("/portals/dataportal", ""));
    }

    // ---- screens

    public void showFragment(Fragment fragment) {
        // Back returns to the previous screen. commitAllowingStateLoss also works after the state
        // is saved, but such a change is lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.htd_content, fragment).addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public void pushFragment(Fragment fragment) {
        showFragment(fragment);
    }

    /** Shows a screen of the navigation: the back stack starts anew, the button is marked. */
    public void openFragment(Fragment fragment, int buttonId) {
        // A null name with INCLUSIVE pops every entry, leaving only the screen that replaces the
        // content.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.htd_content, fragment).commitAllowingStateLoss();
        // An id outside NAV_BUTTONS, such as 0 or btn_Kaufen, leaves every button unselected.
        setActiveButton(buttonId);
    }

    /**
     * Maps a button or drawer id to a screen. The numbers are start codes passed to
     * AppHelper.createFragment.
     */
    public void performMenuAction(int id) {
        Fragment next = null;
        if (id == R.id.btn_Home) {
            next = new MainMenuFragment();
        } else if (id == R.id.btn_TicketKauf || id == R.id.btn_Kaufen) {
            next = AppHelper.createFragment(1);
        } else if (id == R.id.btn_Favoriten) {
            next = AppHelper.createFragment(6);
        } else if (id == R.id.btn_GekaufteTickets) {
            next = AppHelper.createFragment(2);
        } else if (id == R.id.btn_Indiv) {
            next = AppHelper.createFragment(5);
        } else if (id == R.id.btn_Auskunft) {
            next = AppHelper.createFragment(21);
        } else if (id == R.id.btn_Regionen || id == R.id.btn_ExtRegionen) {
            next = AppHelper.createFragment(4);
        } else if (id == R.id.btn_Konto) {
            next = new ForgotPinFragment();
        } else if (id == R.id.btn_Mitteilungen) {
            next = AppHelper.createFragment(3);
        } else if (id == R.id.btn_Hilfe) {
            next = AppHelper.createFragment(7);
        } else if (id == R.id.btn_Mehr) {
            // Mehr only opens the drawer and Finish closes the activity; neither changes the
            // screen. Unknown ids are just logged.
            drawer.openDrawer(GravityCompat.START);
        } else if (id == R.id.btn_Finish) {
            finish();
        } else {
            Log.i("HTDActivity", "no screen for menu action " + id);
        }
        if (next != null) {
            // btn_Kaufen opens the same screen as btn_TicketKauf but marks no button.
            openFragment(next, id);
        }
    }

    /** Goes to the screen of a navigation button. */
    public void switchToButton(int buttonId) {
        performMenuAction(buttonId);
    }

    public void setActiveButton(int buttonId) {
        for (int id : NAV_BUTTONS) {
            findViewById(id).setSelected(id == buttonId);
        }
    }

    @Override
    public void onClick(View v) {
        performMenuAction(v.getId());
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.htd_content);
        // handleBack runs first, and the default back handling always follows, so handleBack
        // cannot cancel it.
        if (current instanceof BaseFragment) {
            ((BaseFragment) current).handleBack();
        }
        super.onBackPressed();
    }

    // ---- title, action bar, menus

    public void setTitleText(String title) {
        // A null title is stored as "", so setTitle never receives null.
        titleText = title == null ? "" : title;
    }

    public void updateActionBar() {
        setTitle(titleText);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle(titleText);
            // The subtitle comes from the "SUBTITLE" preference; an empty value removes the
            // subtitle line.
            String subtitle = DateUtil.getPreferences(this).getString("SUBTITLE", "");
            bar.setSubtitle(subtitle.length() > 0 ? subtitle : null);
            // The up arrow is shown so that the home item, handled in onOptionsItemSelected, can
            // toggle the drawer.
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home item toggles the drawer instead of navigating up.
            if (drawer.isDrawerOpen(drawerList)) {
                drawer.closeDrawer(drawerList);
            } else {
                drawer.openDrawer(drawerList);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Builds the drawer from the drawer menu order. */
    public void applyConfig() {
        // A list of maps with "title" and "icon" keys. The click listener gets the same list, so
        // its positions match the rows.
        ArrayList items = MenuOrder.drawerMenu(this);
        drawerList.setAdapter(new SimpleAdapter(this, items, R.layout.menu_row, new String[] {"title", "icon"},
                new int[] {R.id.txt_title, R.id.img_user}));
        drawerList.setOnItemClickListener(new DrawerItemClickListener(this, items, drawer, drawerList));
    }

    /** After the region or its tariff changed: profile, drawer, options menu and main menu anew. */
    public void refreshMenu() {
        ConfigLoader.load(this);
        applyConfig();
        invalidateOptionsMenu();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.htd_content);
        // Only a resumed main menu is rebuilt, so it shows the new configuration; other screens
        // stay as they are.
        if (current instanceof MainMenuFragment && current.isResumed()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.htd_content, new MainMenuFragment())
                    .commitAllowingStateLoss();
        }
    }

    public void refreshNavigation() {
        findViewById(R.id.htd_navigation).setVisibility(View.VISIBLE);
        // Shows the navigation bar with no button marked.
        setActiveButton(0);
    }

    public List<String> getAllowedTransitions() {
        return allowedTransitions;
    }

    public void setFlag(String name, boolean value) {
        flags.put(name, value);
    }

    // ---- location

    public boolean isLocationAvailable() {
        // Needs the fine location permission. Either provider being enabled counts as available,
        // even without a current fix.
        if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false;
        }
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public Location getLastLocation() {
        if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Prefers the last GPS fix and falls back to the network one; the result is null when
        // neither has a fix.
        Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return gps != null ? gps : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    // ---- the tariff update at start

    @Override
    public void onComplete() {
        // Both completion forms lead here; the message of the other form is ignored.
        refreshMenu();
        checkTemplate();
    }

    @Override
    public void onComplete(String message) {
        onComplete();
    }

    /** After the tariff check at start: the ticket template of the active region, if it changed. */
    private void checkTemplate() {
        // Runs only when an active region is stored, since -1 means none. The flag is set before
        // the request, so a later completion does not ask again.
        if (!templateChecked && DateUtil.getPreferences(this).getInt("ACTIVE_KVP", -1) != -1) {
            templateChecked = true;
            new UpdateTemplateManager(this, -1, getWindowManager().getDefaultDisplay()).requestVersionTemplate();
        }
    }
}
