package de.rendavia.mticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;

import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.view.FieldInfo;
import de.rendavia.mticket.view.field.FieldView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * A screen of RenteroActivity. It sets up the navigation bar when it starts, leaves when it needs
 * a login that is gone, hands results to the fragment that started it, keeps results that arrive
 * while it is not resumed, asks for the permissions its fields need and picks a contact.
 */
public abstract class BaseFragment extends Fragment {

    /** The data a screen hands back with its result (copied from its own arguments). */
    public static final String EXTRA_EXTRAS = "de.rendavia.mticket.BaseFragment.EXTRA_EXTRAS";

    private static final int REQUEST_CONTACT = 31;
    private static final int REQUEST_PERMISSIONS = 32;
    private static final int REQUEST_CAMERA_PERMISSION = 12;

    protected RenteroActivity mActivity;

    private final ArrayList<ActivityResultData> deferredResults = new ArrayList<>();
    private final LinkedHashSet<String> requiredPermissions = new LinkedHashSet<>();

    public abstract boolean isAuthenticationRequired();

    /**
     * Sets up the navigation bar for this screen; called when it starts. Plain: no title, back or
     * action. A page inside another screen (a child fragment) leaves that screen's bar as it is.
     */
    protected void setupNavigation() {
        if (getParentFragment() == null) {
            getNavigationController().reset();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = context instanceof RenteroActivity ? (RenteroActivity) context : null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!checkAuthChanged() && getNavigationController() != null) {
            setupNavigation();
        }
    }

    /**
     * True when the screen needs a login that is gone; it is then left.
     */
    protected boolean checkAuthChanged() {
        if (isAuthenticationRequired() && !LoginHelper.isLoggedIn(getActivity()) && getEosFragmentManager() != null) {
            getEosFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    public NavigationController getNavigationController() {
        return mActivity == null ? null : mActivity.getNavigationController();
    }

    public EosFragmentManager getEosFragmentManager() {
        return mActivity == null ? null : mActivity.getEosFragmentManager();
    }

    public Bundle initArguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    public boolean hasArguments() {
        return getArguments() != null;
    }

    /** Shows the fragment over this screen. */
    public void startFragment(Fragment fragment, String tag) {
        getEosFragmentManager().addFragment(fragment, tag);
    }

    /**
     * Hands the result to the target fragment under its request code; the data carries this
     * screen's EXTRA_EXTRAS argument.
     */
    protected void deliverResult(int resultCode, Intent data) {
        Intent result = data != null ? data : new Intent();
        if (!result.hasExtra(EXTRA_EXTRAS) && hasArguments() && getArguments().containsKey(EXTRA_EXTRAS)) {
            result.putExtra(EXTRA_EXTRAS, getArguments().getBundle(EXTRA_EXTRAS));
        }
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, result);
        }
    }

    /** Keeps a result that arrived while not resumed; see replayDeferredActivityResults. */
    protected void deferActivityResult(int requestCode, int resultCode, Intent data) {
        deferredResults.add(new ActivityResultData(requestCode, resultCode, data));
    }

    protected void replayDeferredActivityResults() {
        ArrayList<ActivityResultData> results = new ArrayList<>(deferredResults);
        deferredResults.clear();
        for (ActivityResultData result : results) {
            onActivityResult(result.getRequestCode(), result.getResultCode(), result.getData());
        }
    }

    protected void purgeDeferredActivityResults() {
        deferredResults.clear();
    }

    /** A field of this screen started an activity and got its result. */
    public void onFieldActivityResult(FieldInfo fieldInfo, int requestCode, int resultCode, Intent data) {
    }

    /** A field of this screen ran an action (e.g. revoke). */
    public void performFieldAction(String action, FieldView field) {
    }

    /** A field needs the permission; it is asked for by requestRequiredPermissionsNow. */
    public void notifyFieldPermissionRequired(String permission) {
        requiredPermissions.add(permission);
    }

    protected void requestRequiredPermissionsNow() {
        if (!requiredPermissions.isEmpty()) {
            String[] permissions = requiredPermissions.toArray(new String[0]);
            requiredPermissions.clear();
            requestPermissions(permissions, REQUEST_PERMISSIONS);
        }
    }

    /** A field's permission request (the camera's: 12) is answered to the form like an activity result. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            onActivityResult(requestCode, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }

    protected void showContactPicker() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            HashMap<String, String> contact = readContact(data.getData());
            if (contact.isEmpty()) {
                onContactDataReceivedPlaceholderGuard();
            } else {
                onContactDataReceived(contact);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Name, e-mail, phone and address of the contact, under the shop's customer field names, and
     * the contact's URI (for its photo) under "photo".
     */
    private HashMap<String, String> readContact(Uri contactUri) {
        HashMap<String, String> contact = new HashMap<>();
        String id = contactUri.getLastPathSegment();
        Cursor c = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + "=?", new String[]{id}, null);
        if (c == null) {
            return contact;
        }
        try {
            while (c.moveToNext()) {
                String type = c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
                    put(contact, "firstname", c, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                    put(contact, "lastname", c, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type)) {
                    put(contact, "email", c, ContactsContract.CommonDataKinds.Email.ADDRESS);
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type)) {
                    put(contact, "phone", c, ContactsContract.CommonDataKinds.Phone.NUMBER);
                } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(type)) {
                    put(contact, "street", c, ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                    put(contact, "zip", c, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                    put(contact, "city", c, ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                }
            }
        } finally {
            c.close();
        }
        if (!contact.isEmpty()) {
            contact.put("photo", contactUri.toString());
        }
        return contact;
    }

    private static void put(HashMap<String, String> contact, String key, Cursor c, String column) {
        String value = c.getString(c.getColumnIndex(column));
        if (value != null && !contact.containsKey(key)) {
            contact.put(key, value);
        }
    }

    /** The contact's data, to be written into the screen's customer fields. */
    protected void onContactDataReceived(HashMap<String, String> data) {
    }

    /** The picked contact had no data to fill in. */
    protected void onContactDataReceivedPlaceholderGuard() {
    }
}
