/*
 * Shared base for the app's screens. It sends navigation requests as Command objects, keyed by the
 * string constants below, to an AppFragmentController. It also keeps at most one progress dialog
 * and one information dialog per fragment and closes both in onDestroy. It checks whether location
 * is enabled and offers contact suggestions when the user allows them. Methods that return a
 * default or do nothing are hooks for subclasses. The controller must be set through the
 * constructor or setAppFragmentController before bringMyselfToForeground runs, because that method
 * calls it without a null check; showPage skips the call when there is no controller.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.bar.MapBarController;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

/**
 * Fragments normally need a no-argument constructor. When the system recreates a fragment it uses
 * that constructor, so appFragmentController is null until setAppFragmentController is called.
 */
@SuppressLint("ValidFragment")
public class MdvFragment extends Fragment {
    /**
     * Command identifiers. A receiver matches on the string value, which does not always equal the
     * constant's name (COMMAND_SHOW_PAGE is "SHOW_PAGE").
     */
    public static final String COMMAND_SHOW_DATE_TIME_DIALOG = "COMMAND_SHOW_DATE_TIME_DIALOG";
    public static final String COMMAND_SHOW_USE_ODV_DIALOG = "COMMAND_SHOW_USE_ODV_DIALOG";
    public static final String COMMAND_SHOW_TICKETING_SETTINGS = "COMMAND_SHOW_TICKETING_SETTINGS";
    public static final String COMMAND_SHOW_LOWER_PAGE = "SHOW_LOWER_PAGE";
    public static final String COMMAND_PREPARE_MAP = "COMMAND_PREPARE_MAP";

    public static final String COMMAND_SHOW_MAP = "COMMAND_SHOW_MAP";
    public static final String COMMAND_SHOW_PAGE = "SHOW_PAGE";
    public static final String COMMAND_REMOVE_FRAGMENT = "COMMAND_REMOVE_FRAGMENT";
    public static final String COMMAND_CHANGE_DRAWER_ICON = "CHANGE_DRAWER_ICON";
    public static final String COMMAND_CLOSE_SIDEBAR = "COMMAND_CLOSE_SIDEBAR";
    public static final String COMMAND_HIDE_MAP = "COMMAND_HIDE_MAP";
    public static final String COMMAND_CLOSE_FRAGMENT = "COMMAND_CLOSE_FRAGMENT";


    /**
     * Parameter keys passed to Command.setParameter; showPage and bringMyselfToForeground put the
     * target tag under PARAMETER_PAGE_TAG.
     */
    public static final String PARAMETER_PAGE_TAG = "PARAMETER_PAGE_TAG";
    public static final String PARAMETER_PAGE_ARGUMENTS = "PARAMETER_PAGE_ARGUMENTS";
    public static final String PARAMETER_ADDITIONAL_BOOL = "ADDITIONAL_BOOL";


    public static final String PARAMETER_TRIP = "PARAMETER_TRIP";
    public static final String PARAMETER_ODV = "PARAMETER_ODV";
    public static final String PARAMETER_PAGE = "PARAMETER_PAGE";
    public static final String PARAMETER_MAP_CENTER = "PARAMETER_MAP_CENTER";
    public static final String PARAMETER_CLEAR_STACK = "PARAMETER_CLEAR_STACK";
    public static final String PARAMETER_ZOOMLEVEL = "PARAMETER_ZOOMLEVEL";
    public static final String PARAMETER_DEPARTURE = "PARAMETER_DEPARTURE";
    public static final String PARAMETER_OPEN_TOOLTIP = "PARAMETER_OPEN_TOOLTIP";
    public static final String PARAMETER_ADD_TO_BACKSTACK = "PARAMETER_ADD_TO_BACKSTACK";

    /**
     * Sent as the page tag by bringMyselfToForeground; unless a subclass assigns its own tag,
     * "NotIdentified" is sent.
     */
    protected String sectionTag = "NotIdentified";
    /**
     * Only one information dialog is kept; showInformationDialog does nothing while this one is
     * showing.
     */
    protected AlertDialog informationDialog;
    protected boolean lowerPage = false;
    /**
     * Single slot for the progress dialog; each show replaces it and hideProgressDialog resets it
     * to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null when the no-argument constructor was used.
     */
    private AppFragmentController appFragmentController = null;

    public MdvFragment() {
    }

    public MdvFragment(AppFragmentController appFragmentController) {
        this.appFragmentController = appFragmentController;
    }


    /**
     * Asks the controller to show this fragment's own page; throws a NullPointerException if no
     * controller has been set.
     */
    protected void bringMyselfToForeground() {
        Command cmd = new Command(MdvFragment.COMMAND_SHOW_PAGE);
        cmd.setParameter(MdvFragment.PARAMETER_PAGE_TAG, getSectionTag());

        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    /**
     * Hook for subclasses; the base does nothing.
     */
    public void closeSoftKeyboard() {
    }

    protected AppFragmentController getAppFragmentController() {
        return appFragmentController;
    }

    public String getSectionTag() {
        return sectionTag;
    }


    /**
     * getActivity() is null while the fragment is detached, so this throws then; it returns null
     * if the activity layout has no coordinator_layout.
     */
    public View getCoordinatorLayout() {
        return getActivity().findViewById(R.id.coordinator_layout);
    }

    /**
     * Default false: the fragment has no earlier internal state to return to.
     */
    public boolean goToPreviousState() {
        return false;
    }

    public void hideHeader() {

    }

    /**
     * dismiss can throw if the dialog's window is already detached from the window manager; the
     * errors are only logged. The finally block clears the field in every case, so a later show
     * always starts with a new dialog.
     */
    protected void hideProgressDialog() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (IllegalArgumentException ex) {
            Log.e("KA", "IllegalARgument");
        } catch (Exception ex) {
            Log.e("KA", "Exception");
        } finally {
            this.progressDialog = null;
        }
    }

    /**
     * Closes both dialogs so they do not outlive the fragment; cancel also dismisses, so an
     * InformationDialogListener is still notified.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.hideProgressDialog();
        if (this.informationDialog != null && this.informationDialog.isShowing()) {
            this.informationDialog.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getArguments();
        // Passing a null parent with attach false means the XML root's layout parameters are not
        // resolved against container.
        return inflater.inflate(R.layout.test, null, false);
    }

    /**
     * Clears the toolbar area; the cast throws if toolbar_container is not a LinearLayout.
     */
    protected void initLayout() {
        ((LinearLayout) getActivity().findViewById(R.id.toolbar_container)).removeAllViews();
    }

    /**
     * Returns true when either the GPS or the network provider is on; a provider that throws is
     * counted as off. Example: GPS off and network on returns true with no dialog. With both off,
     * it shows the settings prompt and returns false at once, without waiting for the user's
     * choice.
     */
    protected boolean isLocationServiceEnabled() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        boolean serviceEnabled = true;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            serviceEnabled = false;
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setMessage(getContext().getResources().getString(R.string.location_service_disabled));
            dialog.setPositiveButton(getContext().getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(myIntent);
                }
            });
            // The negative button needs no action because the AlertDialog dismisses itself.
            dialog.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    //nothing to do alert disables itself
                }
            });
            dialog.show();
        }
        return serviceEnabled;
    }

    public void onFragmentChanged() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The options menu is enabled, and super is called, only while an activity is attached.
     */
    @Override
    public void onResume() {
        if (this.getActivity() != null) {
            setHasOptionsMenu(true);
            super.onResume();
        }
    }

    /**
     * A null title is ignored; the activity must be an AppCompatActivity with a support action
     * bar.
     */
    protected void setActionBarTitle(String title) {
        if (title != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    protected void setAppFragmentController(AppFragmentController appFragmentController) {
        this.appFragmentController = appFragmentController;
    }

    /**
     * Each time the menu becomes visible while attached, onResume runs again, so subclass resume
     * logic repeats on every such switch.
     */
    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            if (this.getActivity() != null) {
                this.onResume();
            }
        }
    }

    /**
     * Whether the map bar should be displayed for this fragment.
     *
     * @return true by default
     */
    public boolean shouldShowMapBar() {
        return true;
    }

    /**
     * Flags 0 request a plain show; any failure, such as a detached fragment, is silently ignored.
     */
    public void showSoftKeyboard(EditText editText) {
        try {
            final InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        } catch (final Exception ex) {
        }
    }

    /**
     * Uses the activity's managed-dialog mechanism; the activity's onCreateDialog must handle
     * dialogID.
     */
    protected void showDialog(int dialogID) {
        getActivity().showDialog(dialogID);
    }

    /**
     * itemLabels and commands are parallel lists matched by index. Example: labels ["A","B"] with
     * commands ["x","y"]; tapping "B" calls onItemSelected("y"). A null or empty label list shows
     * nothing and the listener is never called.
     */
    public void showDialogChoice(String title, ArrayList<String> itemLabels, final ArrayList<String> commands, final MdvTabActivity.DialogResponseListener listener) {
        if (itemLabels != null && itemLabels.size() != 0) {
            CharSequence[] items = new CharSequence[itemLabels.size()];

            for (int i = 0; i < itemLabels.size(); i++) {
                items[i] = itemLabels.get(i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(title);

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int item) {
                    // If commands is shorter than itemLabels, get throws; the exception is caught
                    // and printed, and no callback happens.
                    try {

                        dialog.dismiss();
                        if (listener != null) {
                            listener.onItemSelected(commands.get(item));
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

            // Back press or an outside touch cancels the dialog and reports onCancel instead of a
            // selection.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    try {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onCancel();
                        }
                    } catch (Exception ex) {
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void showHeader() {
    }

    /**
     * Same as below, with no dismissal callback.
     */
    protected void showInformationDialog(String infoMessage) {
        this.showInformationDialog(infoMessage, null);
    }

    protected void showInformationDialog(final String infoMessage, final InformationDialogListener listener) {
        // Posting to the UI thread lets background threads call this method.
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The message is dropped, not queued, when the fragment is not added or another
                // information dialog is showing; the listener is then never called.
                if (isAdded() && (informationDialog == null || !informationDialog.isShowing())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(infoMessage)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    informationDialog = builder.create();
                    // Fires for the OK button, a back press, and the cancel in onDestroy alike.
                    informationDialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (listener != null) {
                                listener.onInformationDialogDismissed();
                            }
                        }
                    });
                    informationDialog.show();
                }

            }
        });
    }


    /**
     * Unlike bringMyselfToForeground, this does nothing when no controller is set.
     */
    public void showPage(String tag) {
        Command cmd = new Command(COMMAND_SHOW_PAGE);
        cmd.setParameter(PARAMETER_PAGE_TAG, tag);
        if (this.appFragmentController != null) {
            this.appFragmentController.onCommandTriggered(this, cmd);
        }
    }

    protected synchronized boolean isProgressDialogRunning() {
        return this.progressDialog != null && this.progressDialog.isShowing();
    }

    /**
     * These overloads use the localized "PleaseWait" text when no text is given.
     */
    protected synchronized void showProgressDialog(final DialogInterface.OnCancelListener cancelListener) {
        this.showProgressDialog(I18n.get("PleaseWait"), cancelListener);
    }

    protected synchronized void showProgressDialog() {
        this.showProgressDialog(I18n.get("PleaseWait"), null);
    }

    protected synchronized void showProgressDialog(boolean cancelable) {
        this.showProgressDialog(I18n.get("PleaseWait"), null, cancelable);
    }

    public synchronized void showProgressDialog(final String text) {
        this.showProgressDialog(text, null, null);
    }

    public synchronized void showProgressDialog(final String text, final boolean cancelable) {
        this.showProgressDialog(text, null, cancelable, null);
    }

    public synchronized void showProgressDialog(final String text, final DialogInterface.OnCancelListener cancelListener) {
        this.showProgressDialog(text, cancelListener, null);
    }

    /**
     * Replaces any showing dialog. A cancel listener makes the dialog cancelable; without one, the
     * dialog keeps its default cancelability.
     */
    public synchronized void showProgressDialog(final String text, final DialogInterface.OnCancelListener cancelListener, final DialogInterface.OnDismissListener dismissListener) {
        this.hideProgressDialog();
        this.progressDialog = new ProgressDialog(this.getActivity());
        this.progressDialog.setMessage(text);

        if (cancelListener != null) {
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(cancelListener);
        }

        if (dismissListener != null) {
            this.progressDialog.setOnDismissListener(dismissListener);
        }

        this.progressDialog.show();
    }

    public synchronized void showProgressDialog(final String text, final DialogInterface.OnCancelListener cancelListener, final boolean cancelable) {
        this.showProgressDialog(text, cancelListener, cancelable, null);

    }

    /**
     * A cancel listener takes precedence over the cancelable flag. With no listener, false blocks
     * cancelling by back press, and true leaves the default. Example: showProgressDialog(false)
     * shows "PleaseWait" with setCancelable(false).
     */
    public synchronized void showProgressDialog(final String text, final DialogInterface.OnCancelListener cancelListener, final boolean cancelable, final DialogInterface.OnDismissListener dismissListener) {
        this.hideProgressDialog();
        this.progressDialog = new ProgressDialog(this.getActivity());
        this.progressDialog.setMessage(text);

        if (cancelListener != null) {
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(cancelListener);
        } else if (!cancelable) {
            this.progressDialog.setCancelable(false);
        }

        if (dismissListener != null) {
            this.progressDialog.setOnDismissListener(dismissListener);
        }

        this.progressDialog.show();
    }

    /**
     * A missing preference, or "true" in any letter case, enables contacts: the permission is
     * requested and a ContactManager is attached. The request does not block, so the manager is
     * attached before the user answers. Any other value removes contact suggestions.
     */
    protected void useContactCheck(OdvSuggestHelper odvSuggest) {
        String preferences = ProfileManager.getInstance().getAppPreference("UseContacts.Enabled");
        if (preferences == null || "true".equalsIgnoreCase(preferences)) {
            askForContacts();
            odvSuggest.setContactManager(new ContactManager(this.getActivity().getApplicationContext()));
        } else {
            odvSuggest.setContactManager(null);
        }


    }

    /** Asks for the contacts permission while it is missing. */
    protected void askForContacts() {
        // Request code 0; the user's answer goes to the activity's onRequestPermissionsResult, not
        // to this fragment.
        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
    }

    /**
     * react to the android back button.
     *
     * @return if it was consumed and must not be delegated
     */
    public boolean onBackClick() {
        // Default false lets the activity handle the back press.
        return false;
    }

    public boolean isLowerPage() {
        return lowerPage;
    }

    public void setLowerPage(boolean lowerPage) {
        this.lowerPage = lowerPage;
    }

    /**
     * Implemented by the host. It receives the commands fragments trigger, sets titles, and
     * registers map bar listeners.
     */
    public interface AppFragmentController {
        void setActionBarTitle(MdvFragment activeFragent, String title);

        void onCommandTriggered(final MdvFragment fragment, final Command command);

        void setMapBarStatusListener(MapBarController.MapBarStatusListener mapBarStatusListener);

        void unsetMapBarStatusListener();
    }

    /**
     * Called when an information dialog is dismissed in any way.
     */
    public interface InformationDialogListener {
        void onInformationDialogDismissed();
    }
}
