/*
 * Form field that holds one or more LocationData entries. They are chosen in a
 * LocationPickerFragment opened on click, or filled automatically when the device reports a
 * location. onLocationChanged builds a NearbySearchRequest from the element's geo_url param and
 * runs it through RequestExecutor with a LocationLookupCallback, which writes the results back
 * into this field's locations, pendingLocations and state. The state drives the progress bar and
 * the picker's loading flag; stopLocationUpdates resets it and cancels any running lookup. Values
 * come in as JSON through setValue or readFromJson and leave through writeToJson, while picker
 * results arrive in onActivityResult.
 */
package de.rendavia.mticket.view.field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopPrefs;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.MobileShopLocation;
import de.rendavia.mticket.RenteroLibraryBaseProduct;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.debug.log.JsonLogHelper;
import de.rendavia.mticket.fragment.location.LocationPickerFragment;
import de.rendavia.mticket.model.location.LocationData;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.request.location.NearbySearchRequest;
import de.rendavia.mticket.storage.log.ActionLogger;
import de.rendavia.mticket.storage.log.ResultLogEntry;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.DefaultViewHolder;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.validation.RequiredValidator;
import de.rendavia.mticket.view.validation.ValidationRule;
import de.rendavia.ticketkauf.service.RequestExecutor;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationField extends FieldView implements LocationListener {

    private static final String TAG = LocationField.class.getSimpleName();

    // progress states of the nearby lookup
    static final int LOCATION_NOT_FOUND = 0;
    static final int LOCATION_REQUEST_PENDING = 1;

    /**
     * Null until createViewHolder runs; setState checks for null, so a state change before
     * inflation only updates the field.
     */
    private View progressBar;

    private boolean requestPermission = false;

    /**
     * One of the two constants above; it is kept even before the view exists so createViewHolder
     * can apply it to the progress bar.
     */
    private int state = LOCATION_NOT_FOUND;
    /**
     * Null or empty means the field is empty (see isEmpty); for the via field all entries are
     * written, otherwise only the first.
     */
    private List<LocationData> locations;
    /**
     * Handed to the picker when it opens, and pushed by setLastLocation into a picker that is
     * already open.
     */
    private Location lastLocation = null;

    /**
     * Nearby locations found by the last lookup, handed to the location picker when it is opened
     * later.
     */
    List<LocationData> pendingLocations = null;

    private Runnable locationUpdater = new Runnable() {
        @Override
        public final void run() {
            stopLocationUpdates();
        }
    };

    /**
     * At most one lookup is kept: a new fix or stopLocationUpdates cancels the previous one with
     * interruption and clears this reference.
     */
    private AsyncTask<?, ?, ?> locationTask;

    public LocationField(FieldItemView productItemView) {
        super(productItemView);

        // If the validators already contain a RequiredValidator, its message is replaced with the
        // location text; a negative index means there is none, and nothing changes.
        int requiredValidatorIndex = getValidators().indexOfType(RequiredValidator.class);
        if (requiredValidatorIndex >= 0) {
            getValidators().get(requiredValidatorIndex).setMessage(getContext().getString(R.string.validator_location));
        }

        // Adds count checks driven by the element's min and max params.
        getValidators().add(new LocationCountValidator(this));
    }

    @Override
    protected final FieldViewHolder createViewHolder(LayoutInflater inflater, BlockElement element) {
        // Inflated against the item view for layout params but not attached; the returned holder
        // owns the view.
        ViewGroup result = (ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_default, getItemView(), false);

        DefaultViewHolder h = new DefaultViewHolder(result);
        h.setLabel(element.getLabel());

        // The progress bar is looked up and the current state reapplied, so a lookup that started
        // before the view existed shows its spinner.
        progressBar = h.getView().findViewById(R.id.rentero_progressbar);
        setState(state);

        return h;
    }

    @Override
    public final void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        // Uses the same class-scoped key as saveState; getBoolean gives false when the key is
        // absent.
        requestPermission = savedInstanceState.getBoolean(buildStateKey(LocationField.class, "REQ_PERMISSION"));
    }

    @Override
    public final void saveState(Bundle saveInstanceState) {
        super.saveState(saveInstanceState);

        saveInstanceState.putBoolean(buildStateKey(LocationField.class, "REQ_PERMISSION"), requestPermission);
    }

    @Override
    public final void onFieldClick(FieldViewHolder viewHolder) {
        BackendManager.getInstance();
        Backend.prepareLocationSearch();

        // The picker's current text is the name of the last selected location, e.g. for [A, B] it
        // is B's name; it is null when nothing is selected.
        String currentLocation = null;
        if (locations != null && locations.size() > 0) {
            currentLocation = locations.get(locations.size() - 1).getName();
        }

        // A copy is passed so the picker works on its own list; null stays null.
        ArrayList<LocationData> selectedLocations =
                locations != null ? new ArrayList<>(this.locations) : null;

        // Without an autocomplete_url param the picker gets an empty string as its URL; otherwise
        // the param is made absolute.
        LocationPickerFragment f = new LocationPickerFragment(hasKey("autocomplete_url") ?
                UriHelper.toAbsoluteUrl(getElement().getParams().get("autocomplete_url").getAsString())
                : "",
                currentLocation,
                selectedLocations,
                getElement().getLabel());

        // Only a field named via passes a maximum count, and only when max is a JSON primitive;
        // getAsInt throws if that primitive is not numeric.
        if ("via".equals(getElement().getName())) {
            JsonElement maxElement = getElement().getParams().get("max");

            if (maxElement instanceof JsonPrimitive) {
                f.setMaxLocations(maxElement.getAsInt());
            }
        }

        // The picker shows its loading state while a nearby lookup is pending.
        f.setLoading(state == LOCATION_REQUEST_PENDING);
        f.setLocation(lastLocation);

        // Request code 10 is the one onActivityResult matches to read the picked locations.
        f.setTargetFragment(getItemView().getController().getFragment(), 10);

        // Results from an earlier lookup are copied into the new picker; results that arrive after
        // it opens are pushed in by LocationLookupCallback.
        if (pendingLocations != null) {
            f.setNearbyLocations(new ArrayList<>(pendingLocations));
        }

        showFragment(f, buildFragmentTag("LOCATION"));
    }

    /**
     * Builds field:<productId>/<group>/<name>/<suffix>, e.g. field:42/trip/via/LOCATION, so each
     * field of each product gets its own picker tag; findFragment relies on the same format.
     */
    private String buildFragmentTag(String locationDialogFragmentTag) {
        return "field:" + getItemView().getController().getProductId() + "/"
                + getElement().getGroup() + "/"
                + getElement().getName() + "/"
                + locationDialogFragmentTag;
    }

    /**
     * Searches the root fragment's FragmentManager for the tag from buildFragmentTag and returns
     * null when there is no root fragment or no match; the cast is unchecked, so the caller's
     * expected type must match.
     */
    final <T extends Fragment> T findFragment(String tag) {
        BaseFragment rootFragment = getItemView().getController().getFragment();
        if (rootFragment == null) return null;
        return (T) rootFragment.getFragmentManager().findFragmentByTag(
                buildFragmentTag(tag));
    }

    @Override
    public final void writeToJson(JsonObject targetJsonObject, boolean writeEmptyFields, boolean clearOldValues) {
        // Writes nothing when no location is selected, whatever the flags say; via gets the whole
        // list as a JSON array, and other fields get the first location as an object.
        if (locations != null && locations.size() > 0) {
            if (getFieldName().equals("via")) {
                putValue(targetJsonObject, GsonProvider.getGson().toJsonTree(locations));
            } else {
                putValue(targetJsonObject, GsonProvider.getGson().toJsonTree(locations.get(0)));
            }
        }
    }

    @Override
    public final void setValue(String value) {
        // Null or {} leaves locations and the value untouched but still reapplies state. A
        // JsonParser failure is logged and clears locations, so super.setValue receives null.
        if (value != null && !value.equals("{}")) {
            try {
                locations = parseLocations(new JsonParser().parse(value));
            } catch (JsonParseException ex) {
                LogCat.stackTrace(TAG, ex);
                locations = null;
            }
            super.setValue(formatLocations(locations));
        }
        setState(state);
    }

    @Override
    public final void readFromJson(JsonElement entityJsonElement) {
        // Parses before assigning so the display text and locations come from the same list;
        // unlike setValue, it neither calls super.setValue nor touches the state.
        List<LocationData> temp = parseLocations(entityJsonElement);
        setDisplayText(formatLocations(temp));
        locations = temp;
    }

    /**
     * Joins names with newlines, e.g. [Berlin, Hamburg] becomes "Berlin\nHamburg"; null or empty
     * input gives null, not an empty string.
     */
    private static String formatLocations(List<LocationData> locations) {
        String value;
        if (locations != null && locations.size() > 0) {
            StringBuilder builder = new StringBuilder();
            int i = 0;
            for (LocationData data : locations) {
                if (i > 0) builder.append("\n");

                builder.append(data.getName());

                i++;
            }

            value = builder.toString();
        } else value = null;
        return value;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Station geolocation stays on unless the preference was explicitly turned off, because an
        // unset preference defaults to true.
        if (MobileShopPrefs.getBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true)) {
            BackendManager.getInstance();
            Backend.enableStationGeolocation();
        }

        // Also resets the state to not found and cancels any lookup left from before.
        stopLocationUpdates();
    }

    @Override
    public final void onStop() {
        // Updates are removed and any lookup is cancelled before the superclass stop runs.
        stopLocationUpdates();

        super.onStop();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 10 is the picker started in onFieldClick; a missing extra yields null, which
        // setLocations stores as no selection.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK || resultCode == 1) {
                ArrayList<LocationData> locations =
                        data.getParcelableArrayListExtra(LocationPickerFragment.EXTRA_LOCATIONS);

                setLocations(locations);
            }
        } else if (requestCode == 11) {

            // Only RESULT_OK reads a location; a null location clears the selection, and any other
            // location is converted into a one-element list.
            boolean status = resultCode == Activity.RESULT_OK;
            MobileShopLocation location = null;
            Throwable error = null;
            try {
                if (status) {
                    location = data.getParcelableExtra("de.rendavia.mticket.RenteroLibrary.LOCATION");
                    if (location == null) setLocations(null);
                    else
                        setLocations(Collections.singletonList(RenteroLibraryBaseProduct.convertMobileShopLocationToBaseLocation(location)));
                }
            } catch (Throwable ex) {
                // The error is kept for the log entry and rethrown unchanged.
                error = ex;
                throw ex;
            } finally {
                // The finally block logs every outcome (success, non-OK result or exception) when
                // a cache manager exists, and flushes it at once.
                ActionLogger cacheManager = RenteroLibraryFacade.getCacheManager();
                if (cacheManager != null) {
                    JsonObject result = new JsonObject();
                    result.add("productData", JsonLogHelper.getGson().toJsonTree(location));
                    cacheManager.insert(new ResultLogEntry(4, "locationPicker", result,
                            new JsonPrimitive(status), error));

                    cacheManager.flush();
                }
            }
        } else {
            // Any other request code is handled by the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True when the params contain the key, whatever its value; LocationLookupCallback uses it
     * too.
     */
    final boolean hasKey(String key) {
        return getElement().getParams().has(key);
    }

    /**
     * Accepts null, refreshes the display text and reapplies the current state; called with picker
     * results and by LocationLookupCallback for auto-selection.
     */
    public final void setLocations(List<LocationData> locations) {
        this.locations = locations;

        setDisplayText(formatLocations(locations));

        setState(state);
    }

    public final List<LocationData> getLocations() {
        return this.locations;
    }

    /**
     * Stores the fix and forwards it to the picker currently open under this field's tag, if any.
     */
    private void setLastLocation(Location location) {
        this.lastLocation = location;

        LocationPickerFragment f = (LocationPickerFragment) findFragment("LOCATION");
        if (f != null) {
            f.setLocation(location);
        }
    }

    @Override
    public final boolean isEmpty(boolean forSubmit) {
        // Also empty whenever the location list is null or has no entries, whatever the superclass
        // reports.
        return super.isEmpty(forSubmit) || locations == null || locations.size() <= 0;
    }

    /**
     * LocationLookupCallback calls this to reset the state when a result arrives; the spinner
     * shows only while pending and while the field is editable.
     */
    public final void setState(int state) {
        this.state = state;

        if (progressBar != null) {
            progressBar.setVisibility(this.state == LOCATION_REQUEST_PENDING && !isReadOnly() ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * The listener is removed from LocationManager only when fine or coarse location permission is
     * granted; cancelling the lookup and resetting the state happen either way.
     */
    private void stopLocationUpdates() {
        PackageManager packageManager = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        boolean fineGranted = packageManager.checkPermission("android.permission.ACCESS_FINE_LOCATION",
                packageName) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = packageManager.checkPermission("android.permission.ACCESS_COARSE_LOCATION",
                packageName) == PackageManager.PERMISSION_GRANTED;
        if (fineGranted || coarseGranted) {
            ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        }

        if (locationTask != null) {
            locationTask.cancel(true);
            locationTask = null;
        }

        setState(LOCATION_NOT_FOUND);
    }

    @Override
    public void onLocationChanged(Location location) {
        setLastLocation(location);

        setLastLocation(location);
        // The lookup is marked pending first, and each early return below sets the state back to
        // not found.
        setState(LOCATION_REQUEST_PENDING);

        if (!getElement().getParams().has("geo_url")) {
            LogCat.e(TAG, "handleMyLocationUpdate: geo_url == null");
            setState(LOCATION_NOT_FOUND);

            return;
        }

        // geo_url is known to exist here, so the request uses its absolute form; a failure to
        // create the request is logged and ends the lookup.
        NearbySearchRequest request;
        try {
            request = NearbySearchRequest
                    .create(getContext(),
                            hasKey("geo_url") ? UriHelper.toAbsoluteUrl(getElement().getParams().get("geo_url").getAsString())
                                    : "", location);
        } catch (Exception ex) {
            LogCat.stackTrace(TAG, "handleMyLocationUpdate", ex);
            setState(LOCATION_NOT_FOUND);

            return;
        }

        // The callback keeps this fix so it can sort the results by distance from it.
        final LocationLookupCallback callback = new LocationLookupCallback(this, location);

        // A lookup still running from an earlier fix is cancelled and replaced by the new one.
        if (locationTask != null) {
            locationTask.cancel(true);
            locationTask = null;
        }

        this.locationTask = new RequestExecutor<List<LocationData>>(getContext(),
                callback)
                .execute(request);
    }

    /**
     * Provider status and enable/disable events are ignored; only location fixes start a lookup.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * First tries one LocationData object and wraps it in a one-element list; if Gson rejects that
     * shape, for example a JSON array like [{..},{..}], it parses a list instead. A null element
     * gives null, and if both attempts fail the error is logged and null is returned.
     */
    @Nullable
    private static List<LocationData> parseLocations(JsonElement element) {
        try {
            List<LocationData> locations;
            try {
                LocationData l = GsonProvider.getGson().fromJson(element, LocationData.class);

                locations = l == null ? null : Collections.singletonList(l);
            } catch (JsonParseException ex) {
                // not a single location, try a list of locations
                locations = GsonProvider.getGson().fromJson(element, LocationData.LIST_TYPE);
            }

            return locations;
        } catch (JsonParseException ex) {
            LogCat.stackTrace(TAG, ex);
            return null;
        }
    }

    /**
     * An inner class, so it reads this field's locations and element params directly; its target
     * parameter is not consulted.
     */
    private final class LocationCountValidator extends ValidationRule {

        public LocationCountValidator(FieldView target) {
            super(target, null);
        }

        @Override
        public final boolean validate(FieldView target, boolean submitting) {
            // Null counts as zero, e.g. with min 1 an empty field fails and the message shows
            // count 0.
            int count = locations == null ? 0 : locations.size();

            JsonElement minElement = LocationField.this.getElement().getParams().get("min");
            // min is checked before max, so only the first failing bound sets the message; bounds
            // that are absent or not primitives are skipped.
            if ((minElement instanceof JsonPrimitive) && count < minElement.getAsInt()) {
                setMessage(LocationField.this.getContext().getString(
                        R.string.rentero_validator_locationcount_min, String.valueOf(count)));
                return false;
            }

            JsonElement maxElement = LocationField.this.getElement().getParams().get("max");
            if ((maxElement instanceof JsonPrimitive) && count > maxElement.getAsInt()) {
                setMessage(LocationField.this.getContext().getString(
                        R.string.rentero_validator_locationcount_max, String.valueOf(count)));
                return false;
            }

            return true;
        }
    }
}
