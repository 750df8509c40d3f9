package de.norlalin.htd.android.lib.hsm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.StopSelectionFragment;
import de.norlalin.htd.android.lib.dbobj.LocationEntry;
import de.norlalin.htd.android.lib.dbobj.LocationPoint;

/**
 * Choosing the start (argument "start") or the destination of the journey query by name; the
 * chosen place goes back to the query page.
 */
public class JourneyStopFragment extends StopSelectionFragment {

    static JourneyStopFragment create(int page, boolean start) {
        JourneyStopFragment f = new JourneyStopFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putBoolean("start", start);
        f.setArguments(args);
        return f;
    }

    private boolean isStart() {
        return getArguments().getBoolean("start");
    }

    @Override
    public void applyTitle() {
        setHeader(getString(isStart() ? R.string.title_Start : R.string.title_Ziel), 1, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocationEntry e = (LocationEntry) HsmHelper.getLocations().get(position);
        LocationPoint point = new LocationPoint(e.getId(), e.getName(), e.getLatitude(), e.getLongitude());
        if (isStart()) {
            StateMachine.setStart(point);
        } else {
            StateMachine.setDestination(point);
        }
        getFragmentManager().popBackStack();
    }

    /** The query page; a chosen place goes back to the page it came from (onItemClick). */
    @Override
    protected Fragment createFragment() {
        return StateMachine.createFragment(getArguments().getInt("page"));
    }

    @Override
    protected String getScreenName() {
        return isStart() ? "AuskunftStart" : "AuskunftZiel";
    }
}
