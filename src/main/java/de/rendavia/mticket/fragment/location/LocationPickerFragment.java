/*
 * Lets the user pick one or more places from a list that shows either the nearby places handed in
 * by the caller or the search results for the typed text. setLocation, setNearbyLocations and
 * setLoading may be called before the view exists, so each stores its value in a field, and
 * onCreateView applies it. Each text change cancels the running search and then either restores
 * the nearby list or starts a new request whose results replace the list. Taps add to the
 * selection until maxLocations is reached; then the fragment pops itself and delivers the
 * selection to its target.
 */
package de.rendavia.mticket.fragment.location;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import de.rendavia.mticket.AbstractRequestTask;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.LocationData;
import de.rendavia.mticket.request.location.NearbySearchRequest;
import de.rentero.mobile.android.R;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks places for a location field: the places near the device (handed in by the field), or the
 * places the search address finds for the typed text, each with distance and direction. A tap
 * selects a place; with room for several (via), the places selected so far stay listed on top.
 * The target fragment gets the selection under EXTRA_LOCATIONS.
 */
public class LocationPickerFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Intent extra key under which the target receives the ArrayList of selected places.
     */
    public static final String EXTRA_LOCATIONS = LocationPickerFragment.class.getName() + ".LOCATIONS";

    private static final String ARG_URL = "url";
    private static final String ARG_TEXT = "text";
    private static final String ARG_LABEL = "label";

    /**
     * The list the adapter shows; showLocations replaces its contents in place, so the adapter
     * keeps the same list instance.
     */
    private final ArrayList<LocationData> items = new ArrayList<>();
    /**
     * Places picked so far, seeded by the constructor and shared with the adapter, which is asked
     * through isSelectedItemPosition whether a row is one of them.
     */
    private final ArrayList<LocationData> selected = new ArrayList<>();
    /**
     * The last nearby list handed in, restored whenever the text is too short or no search URL is
     * set.
     */
    private final ArrayList<LocationData> nearby = new ArrayList<>();
    /**
     * Selection size that ends the picker; at 1 (the default) each tap replaces the selection and
     * finishes at once.
     */
    private int maxLocations = 1;
    /**
     * Kept so that onCreateView can apply a loading state that was set before the progress view
     * existed.
     */
    private boolean loading;
    private Location location;
    private BearingListAdapter adapter;
    private View progress;
    /**
     * The running search, kept so that the next text change can cancel it.
     */
    private AbstractRequestTask<List<LocationData>> search;

    public LocationPickerFragment() {
    }

    public LocationPickerFragment(String searchUrl, String text, ArrayList<LocationData> selectedLocations, String label) {
        initArguments().putString(ARG_URL, searchUrl);
        initArguments().putString(ARG_TEXT, text);
        initArguments().putString(ARG_LABEL, label);
        // A null selection leaves the list empty; otherwise the places are copied into the
        // selected field, not into the arguments.
        if (selectedLocations != null) {
            selected.addAll(selectedLocations);
        }
    }

    public void setMaxLocations(int maxLocations) {
        this.maxLocations = maxLocations;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        // Before onCreateView there is no progress view; the stored flag is applied there instead.
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void setLocation(Location location) {
        this.location = location;
        if (adapter != null) {
            adapter.setLocation(location);
        }
    }

    /**
     * Copies the list into nearby so later searches can fall back to it; showLocations then copies
     * it again into items.
     */
    public void setNearbyLocations(ArrayList<LocationData> locations) {
        nearby.clear();
        nearby.addAll(locations);
        showLocations(locations);
    }

    private void showLocations(List<LocationData> locations) {
        items.clear();
        items.addAll(locations);
        // Before the view exists only items is filled, and the adapter picks it up when it is
        // built.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_picker, container, false);
        progress = view.findViewById(R.id.progress_bar);
        ListView list = (ListView) view.findViewById(R.id.listview);
        adapter = new BearingListAdapter(getActivity(), R.layout.rentero_row_location, items, selected);
        adapter.setListView(list);
        // Applies a location that arrived before the view was created.
        adapter.setLocation(location);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        EditText text = (EditText) view.findViewById(R.id.location_search);
        // The initial text is set before the watcher is added, so it does not start a search.
        text.setText(getArguments().getString(ARG_TEXT));
        text.setHint(getArguments().getString(ARG_LABEL));
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
        // Applies the stored loading flag to the progress view just found.
        setLoading(loading);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists here because onCreateView runs before onResume; registerSensors is
        // paired with unregisterSensors in onPause.
        adapter.registerSensors();
    }

    @Override
    public void onPause() {
        adapter.unregisterSensors();
        super.onPause();
    }

    private void search(String text) {
        String url = getArguments().getString(ARG_URL);
        // Stops the previous request before deciding what the new text shows.
        if (search != null) {
            search.cancel();
            setLoading(false);
        }
        // Text shorter than two characters, e.g. "B", or a missing or empty URL shows the nearby
        // places instead of searching.
        if (url == null || url.isEmpty() || text.length() < 2) {
            showLocations(nearby);
            return;
        }
        try {
            search = new AbstractRequestTask<List<LocationData>>(getActivity(), null, null) {
                @Override
                protected void onSuccess(List<LocationData> found) {
                    setLoading(false);
                    showLocations(found);
                }
            };
            setLoading(true);
            search.execute(NearbySearchRequest.create(getActivity(), url, text));
        } catch (MalformedURLException e) {
            // A malformed URL is only logged; the list is left as it was.
            LogCat.w(getClass().getSimpleName(), "search: " + e.getMessage());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = adapter.getItem(position);
        // Ignores rows that are not places and rows the adapter reports as already selected, so
        // the same row is not added twice.
        if (!(item instanceof LocationData) || adapter.isSelectedItemPosition(position)) {
            return;
        }
        // With a limit of one, the previous pick is replaced instead of added to.
        if (maxLocations <= 1) {
            selected.clear();
        }
        selected.add((LocationData) item);
        // Example: maxLocations 3 with two places picked; the third tap makes the size 3 and
        // finishes, while the first two taps only redraw the list.
        if (selected.size() >= maxLocations) {
            Intent data = new Intent();
            // Delivers a copy, so later changes to the selected field do not alter the delivered
            // list.
            data.putParcelableArrayListExtra(EXTRA_LOCATIONS, new ArrayList<>(selected));
            getEosFragmentManager().popBackStack();
            deliverResult(Activity.RESULT_OK, data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setupNavigation() {
        // Clears the controller's earlier state before enabling back and using the field's label
        // as the title.
        getNavigationController().reset();
        getNavigationController().setBackEnabled(true);
        getNavigationController().setTitle(getArguments().getString(ARG_LABEL));
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
