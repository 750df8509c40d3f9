/*
 * Base class for the app's support-library fragments. It logs each lifecycle step under the
 * subclass's screen name and sends an analytics screen view whenever the view is created. It
 * inflates a main options menu and handles the quit and version-info items itself. It works
 * through the host activity, cast to HTDActivity at each use, for titles, fragment navigation,
 * allowed transitions and flags. It keeps the last error and info dialogs in fields so onPause can
 * dismiss them. The remaining helpers read app state from the "HTD" shared preferences and from
 * DatabaseHelper: active KVP, mobile number, PIN, the "agbs" bitmask, uid, validity date and AGB
 * URL.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import de.norlalin.htd.android.lib.adapter.PermissionHelper;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.model.SettingsModel;
import de.norlalin.htd.android.lib.util.ChoiceDialog;
import de.norlalin.htd.android.lib.util.AppInfo;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.NumberUtil;
import de.norlalin.htd.android.lib.util.ProfileUtil;
import de.norlalin.htd.android.lib.util.StringUtil;

public abstract class BaseFragment extends Fragment implements DialogInterface.OnClickListener {
    /**
     * Static, so one flag is shared by every fragment instance for the life of the process.
     * getMobileNumber sets it after the first SIM read.
     */
    private static boolean phoneNumberDetected = false;

    protected boolean paused = false;

    /**
     * Rows for a SimpleAdapter, each a map with "icon" and "title" keys. It stays null until
     * addEmptyEntry creates it.
     */
    protected ArrayList menuItems = null;

    /**
     * Only the most recent error dialog is kept, because each show call overwrites the reference.
     * onPause dismisses whatever is held here.
     */
    public Dialog errorDialog = null;
    /**
     * Holds the most recent info dialog from any of the info helpers, so onPause can dismiss it.
     */
    public Dialog infoDialog = null;

    /**
     * Captured once when the instance is created, so it does not follow a later change of the
     * default locale.
     */
    protected Locale locale = Locale.getDefault();

    /**
     * Exposed through getNavIds. It stays null unless a subclass assigns it.
     */
    protected int[] navIds = null;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(getScreenName(), "onActivityCreated()");
    }

    public void onStart() {
        super.onStart();
        Log.d(getScreenName(), "onStart()");
    }

    /**
     * The screen view is sent on every view creation, so a fragment rebuilt from the back stack is
     * counted again. The base Fragment implementation returns null, so subclasses call this for
     * the logging and analytics and then inflate their own layout.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(getScreenName(), "onCreateView()");

        AnalyticsTracker tracker = AnalyticsTracker.getInstance(getActivity());
        tracker.sendScreenView(getScreenName(), getContext());

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(getScreenName(), "onAttach()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(getScreenName(), "onResume");
    }

    /**
     * Builds the single placeholder row only while menuItems is null. Later calls reuse the
     * existing list, so no duplicate row is added.
     */
    protected void addEmptyEntry() {
        if (this.menuItems == null) {
            this.menuItems = new ArrayList();

            Map map = new HashMap();
            map.put("icon", 0);
            map.put("title", getString(R.string.msg_NoEntries));

            this.menuItems.add(map);
        }
    }

    /**
     * Sets the text first and then refreshes the action bar so the new title appears. Requires an
     * attached HTDActivity host.
     */
    protected void updateTitle(String pTitle) {
        HTDActivity activity = (HTDActivity)getActivity();
        activity.setTitleText(pTitle);
        activity.updateActionBar();
    }

    protected HTDActivity getHtdActivity() {
        return (HTDActivity)getActivity();
    }

    /**
     * Routes the intent through the host activity's startActivity instead of Fragment's own
     * implementation.
     */
    @Override
    public void startActivity(Intent intent) {
        ((HTDActivity)getActivity()).startActivity(intent);
    }

    /**
     * Searches the whole activity view tree, not this fragment's view, and requires getActivity to
     * be non-null.
     */
    protected View findViewByIdSafe(int id) {
        return this.getActivity().findViewById(id);
    }

    /**
     * An empty pErrMsg falls back to pDefMsg; for example, ("", "GPS nicht verfügbar") shows the
     * default text. pErrMsg must not be null because length() is called on it. When the fragment
     * is detached, nothing is shown and errorDialog keeps its previous value.
     */
    protected void showErrorDialog(String pErrMsg, String pDefMsg, DialogInterface.OnClickListener onOkayClick) {
        String message = pErrMsg.length() == 0 ? pDefMsg : pErrMsg;

        if (this.getActivity() != null) {
            errorDialog = ChoiceDialog
                    .showMessage(getActivity(), R.string.title_Fehler, message, R.drawable.ic_fehler, R.string.polish_command_ok, onOkayClick,
                            false);
        }
    }

    /**
     * Same as showErrorDialog, except that this fragment is the OK listener. Its onClick does
     * nothing unless a subclass overrides it.
     */
    public void showErrorMessage(String pErrMsg, String pDefMsg) {
        String message = pErrMsg.length() == 0 ? pDefMsg : pErrMsg;

        if (this.getActivity() != null) {
            errorDialog = ChoiceDialog
                    .showMessage(getActivity(), R.string.title_Fehler, message, R.drawable.ic_fehler, R.string.polish_command_ok, this, false);
        }
    }

    /**
     * Uses the literal title "Information" and passes true in the position that showInformation
     * fills with pOpenLink. Shows nothing while detached.
     */
    protected void showInfoDialog(String pMessage) {
        if (this.getActivity() != null) {
            infoDialog = ChoiceDialog
                    .showInfo(getActivity(), "Information", pMessage, R.drawable.ic_dialog_info, R.string.polish_command_ok, this, true,
                            null);
        }
    }

    /**
     * Calls getString and getActivity without an attachment check, so it must only run while the
     * fragment is attached.
     */
    public void showInformation(String pMessage, boolean pOpenLink) {
        infoDialog = ChoiceDialog
                .showInfo(getActivity(), getString(R.string.title_Informations), pMessage, R.drawable.ic_info, R.string.polish_command_ok, this,
                        pOpenLink, null);
    }

    protected void showInfoWithTitleId(int pTitleId, String pMessage, boolean pOpenLink) {
        infoDialog = ChoiceDialog
                .showInfo(getActivity(), getString(pTitleId), pMessage, R.drawable.ic_dialog_info, R.string.polish_command_ok, this, pOpenLink,
                        null);
    }

    /**
     * LinkDialogListener receives this fragment and the URL as the OK listener; the same URL is
     * also handed to the dialog.
     */
    protected void showInfoWithLink(String pMessage, String pUrl) {
        LinkDialogListener listener = new LinkDialogListener(this, pUrl);

        infoDialog = ChoiceDialog
                .showInfo(getActivity(), "Information", pMessage, R.drawable.ic_dialog_info, R.string.polish_command_ok, listener, true, pUrl);
    }

    /**
     * pUrl may be null, as showVersionInfo passes.
     */
    protected void showDialog(String pTitle, String pMessage, String pUrl) {
        infoDialog = ChoiceDialog
                .showInfo(getActivity(), pTitle, pMessage, R.drawable.ic_dialog_info, R.string.polish_command_ok, this, true, pUrl);
    }

    /**
     * Empty default listener for the OK button of the dialogs above; subclasses override it to
     * react to the button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    public void showFragment(Fragment pFragment) {
        ((HTDActivity)this.getActivity()).showFragment(pFragment);
    }

    /**
     * Updates the activity's allowed-transitions collection before the switch, so the activity
     * already sees the added or removed entry while showing pFragment.
     */
    public void showFragmentTracked(Fragment pFragment, boolean pTracked, String pAllowedTransitionTo) {
        if (pTracked) {
            ((HTDActivity)this.getActivity()).getAllowedTransitions().add(pAllowedTransitionTo);
        } else {
            ((HTDActivity)this.getActivity()).getAllowedTransitions().remove(pAllowedTransitionTo);
        }

        ((HTDActivity)getActivity()).showFragment(pFragment);
    }

    protected void setActivityFlag(String pFlag, boolean pValue) {
        ((HTDActivity)this.getActivity()).setFlag(pFlag, pValue);
    }

    /**
     * Dismisses the last error and info dialogs so they do not stay on screen over a paused
     * fragment. The references are kept after dismissal.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(getTag(), "onPause");
        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        if (infoDialog != null) {
            infoDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(getScreenName(), "onStop()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getTag(), "onCreate");

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(getScreenName(), "onDestroyView()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getScreenName(), "onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(getScreenName(), "onDetach()");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(getTag(), "onCreateOptionsMenu");
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(getTag(), "onOptionsItemSelected");

        boolean handled = true;

        // The quit item finishes the whole host activity, not just this fragment.
        if (item.getItemId() == R.id.menu_item_AppBeenden) {
            getActivity().finish();
        } else if (item.getItemId() == R.id.menu_item_VerInfo) {
            showVersionInfo();
        } else {
            handled = false;
        }

        // Returns true for the two handled items. Any other item goes to super, which lets the
        // activity or other fragments handle it.
        return !handled ? super.onOptionsItemSelected(item) : handled;
    }

    /**
     * Builds three "label: version" lines joined by "\n", for app, structure and profile version,
     * and shows them with no link.
     */
    protected void showVersionInfo() {
        AppInfo appInfo = new AppInfo(getActivity());

        String appLabel = getString(R.string.lbl_VerInfo_App);
        String appVersion = appInfo.getAppVersion();
        String strukLabel = getString(R.string.lbl_VerInfo_Struk);
        String strukVersion = appInfo.getStructureVersion();
        String tmVersionLabel = getString(R.string.lbl_VerInfo_TM);
        String tmVersion = ProfileUtil.getInstance(getActivity()).getVersion();

        showDialog(getString(R.string.lbl_VerInfo), appLabel + ": " + appVersion + "\n" + strukLabel + ": " + strukVersion + "\n"
                + tmVersionLabel + ": " + tmVersion, null);
    }

    public int[] getNavIds() {
        return this.navIds;
    }

    /**
     * Serves as both the log tag for most callbacks and the analytics screen name.
     */
    protected abstract String getScreenName();

    /**
     * Default back handling only logs; subclasses override it to act.
     */
    public void handleBack() {
        Log.d(getScreenName(), "onBackPressed");
    }

    /**
     * Returns "ACTIVE_KVP" from the preferences that DateUtil supplies, or 0 when it is absent.
     */
    protected final int getActiveKvp() {
        SharedPreferences prefs = DateUtil.getPreferences(getActivity());

        return prefs.getInt("ACTIVE_KVP", 0);
    }

    /**
     * Takes the number from SettingsModel first. Otherwise it returns the value cached under
     * DETECTED_MOBILE_NUMBER in the "HTD" preferences, refreshed from the SIM when
     * READ_PHONE_STATE is granted. Without the permission it requests it and returns the earlier
     * cached value, or "" when none was stored.
     */
    protected String getMobileNumber() {
        String storedMobile = "";

        SettingsModel ph = new SettingsModel(getActivity(), getResources());

        if (ph.hasMobileNumber()) {
            storedMobile = ph.getMobileNumber();
        } else {
            SharedPreferences storedPreferences = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);

            String storedNumber = storedPreferences.getString("DETECTED_MOBILE_NUMBER", "");

            if (PermissionHelper.hasPermission(getHtdActivity(), android.Manifest.permission.READ_PHONE_STATE)) {
                // read the number from the SIM only once per process, or again while none is stored
                if (!phoneNumberDetected || TextUtils.isEmpty(storedNumber)) {
                    TelephonyManager tMgr = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);

                    String phoneToStore = tMgr.getLine1Number();

                    // A missing SIM number is stored as "". The isEmpty check above then retries
                    // the SIM read on the next call.
                    if (StringUtil.isEmpty(phoneToStore))
                    {
                        phoneToStore = "";
                    } else {
                        phoneToStore = NumberUtil.normalizePhone(phoneToStore);
                    }

                    SharedPreferences.Editor editor = storedPreferences.edit();
                    editor.putString("DETECTED_MOBILE_NUMBER", phoneToStore);
                    // commit writes synchronously, so the value is in place before the read below.
                    editor.commit();

                    phoneNumberDetected = true;
                }
            } else {

                // The request is asynchronous and its result arrives at the activity with request
                // code 2. This call still returns the previously stored number.
                ActivityCompat
                        .requestPermissions(getHtdActivity(), new String[]{android.Manifest.permission.READ_PHONE_STATE},
                                2);
            }

            storedMobile = storedPreferences.getString("DETECTED_MOBILE_NUMBER", "");
        }

        return storedMobile;
    }

    /**
     * "agbs" holds a decimal bitmask, and an empty value counts as 0. Returns true when any bit of
     * the selection's AGB type is set. For example, flags 5 (binary 101) with type 4 gives 4 > 0,
     * true; with type 2 it gives 0, false.
     */
    protected boolean hasAgbFlag() {
        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        String dbValue = db.getValue("agbs");
        int flags = Integer.parseInt(TextUtils.isEmpty(dbValue) ? "0" : dbValue);
        Log.i(getScreenName(), "flags: " + flags);
        Log.i(getScreenName(), "ticket agb typ: " + AppHelper.getSelection().getAgbType());

        return (flags & AppHelper.getSelection().getAgbType()) > 0;
    }

    /**
     * ORs the selection's AGB type into the stored mask and writes it back as a decimal string.
     * For example, "1" with type 4 becomes "5". Repeating the call with the same type leaves the
     * value unchanged.
     */
    public void setAgbFlag() {
        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        String dbValue = db.getValue("agbs");
        int flags = Integer.parseInt(TextUtils.isEmpty(dbValue) ? "0" : dbValue);
        Log.i(getScreenName(), "flags: " + flags);
        Log.i(getScreenName(), "ticket agb typ: " + AppHelper.getSelection().getAgbType());

        flags = flags | AppHelper.getSelection().getAgbType();

        db.setValue("agbs", String.valueOf(flags));
    }

    /**
     * True when "uid" holds a non-empty value. getValue must return non-null here.
     */
    protected boolean hasUid() {
        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());

        return db.getValue("uid").length() > 0;
    }

    /**
     * Takes the holding-till time in millis from selection index 0 and converts it to a date. It
     * then looks up tariff 0 at that date and returns its valid-until string.
     */
    protected String getValidityDate() {
        long holdingTill;
        holdingTill = AppHelper.getSelection().getHoldingTill(0);
        return ProfileUtil.getInstance(getActivity()).getTariff(0, DateUtil.fromMillis(holdingTill)).getValidUntil();
    }

    /**
     * Uses "pkvp" from the database. A missing or non-numeric value makes parseInt throw
     * NumberFormatException, and the code falls back to 0. A result of 0 then falls back to the
     * ACTIVE_KVP preference.
     */
    protected String getAgbUrl() {
        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());

        int kvp;
        try {
            kvp = Integer.parseInt(db.getValue("pkvp"));
        } catch (NumberFormatException e) {
            kvp = 0;
        }

        if (kvp == 0) {
            kvp = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", 0);
        }

        // the AGB page lies next to the registration flow of the KVP
        return DatabaseHelper.getInstance(getActivity()).getKvp(kvp).getRegistrationUrl().replace("register.flow", "") + "agb.html";
    }

    /**
     * True only when STORED_PIN holds a non-empty string.
     */
    protected boolean hasPin() {
        return StringUtil.isNotEmpty(getStoredPin());
    }

    /**
     * Returns "" when no PIN has been stored.
     */
    protected String getStoredPin() {
        SharedPreferences storedPreferences = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
        return storedPreferences.getString("STORED_PIN", "");
    }
}
