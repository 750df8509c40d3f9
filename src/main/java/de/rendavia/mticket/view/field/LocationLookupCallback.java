/*
 * Applies the result of a nearby lookup started by LocationField.onLocationChanged to that field.
 * It clears the pending state, ignores responses without status 200, and sorts the found locations
 * by distance from the fix that triggered the lookup. When the field is editable it auto-selects
 * the nearest location and shows a hint with an icon. The full sorted list then goes to the
 * field's pendingLocations and to an open picker.
 */
package de.rendavia.mticket.view.field;

import android.location.Location;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;

import de.rendavia.mticket.common.LocationSorter;
import de.rendavia.mticket.fragment.location.LocationPickerFragment;
import de.rendavia.mticket.model.location.LocationData;
import de.rendavia.ticketkauf.service.RequestExecutor;
import de.rendavia.ticketkauf.service.ServiceResponse;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LocationLookupCallback implements RequestExecutor.RequestCallback<List<LocationData>> {

    final LocationField locationField;
    final boolean autoSet;
    final Location location;

    LocationLookupCallback(LocationField locationField, Location location) {
        this.locationField = locationField;
        // autoSet is always true from this constructor, so the reset and auto-selection branches
        // run whenever their other conditions hold.
        this.autoSet = true;
        this.location = location;
    }

    @Override
    public final void onResult(ServiceResponse<List<LocationData>> response) {
        if (autoSet) {
            // The state is cleared before the status check, so the spinner stops even when the
            // response is rejected.
            locationField.setState(LocationField.LOCATION_NOT_FOUND);
        }

        if (response.getResponse() == null || response.getResponse().getStatus().getStatusCode() != 200) return;

        List<LocationData> locations = response.getResult();

        if (locations != null && locations.size() > 0) {
            // After sorting, index 0 is the nearest location, and that is the one auto-selected.
            locations = LocationSorter.sortByDistance(locations, this.location);

            if (autoSet && !locationField.isReadOnly()) {
                locationField.setLocations(Collections.singletonList(locations.get(0)));

                SpannableStringBuilder builder = new SpannableStringBuilder();
                // Two leading spaces give the image span a character to replace at index 0, and
                // the whole text is aligned to the opposite side.
                builder.append("  ");
                builder.append(locationField.getContext().getString(R.string.rentero_location_auto_set));
                builder.setSpan(new ImageSpan(locationField.getContext(), R.drawable.rentero_ic_action_place),
                        0, 1, 33);
                builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, builder.length(),
                        33);

                locationField.setInfoText(builder);
            }

            locationField.pendingLocations = locations;

            // An open picker is updated only when the field has an autocomplete URL; otherwise
            // pendingLocations is used when the picker next opens.
            if (locationField.hasKey("autocomplete_url")) {
                LocationPickerFragment f = (LocationPickerFragment) locationField.findFragment("LOCATION");
                if (f != null) {
                    f.setNearbyLocations(new ArrayList<LocationData>(locations));
                    f.setLoading(false);
                }
            }
        }
    }

    @Override
    public final void onRequestCancelled() {
        // nothing to do
    }

}
