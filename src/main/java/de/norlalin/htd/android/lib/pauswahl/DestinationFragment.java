/*
 * Stop-selection screen for the destination. Once the inherited stop list is set up,
 * createFragment applies any ticket from the arguments to the shared selection. It then makes the
 * first entry of HsmHelper's locations the destination in both HsmHelper and the selection, and
 * returns the next screen from PauswahlFragmentFactory.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.StopSelectionFragment;
import de.norlalin.htd.android.lib.dbobj.LocationEntry;
import de.norlalin.htd.android.lib.hsm.HsmHelper;
import de.norlalin.htd.android.lib.pauswahl.obj.PauswahlFragmentFactory;

public class DestinationFragment extends StopSelectionFragment {

    @Override
    protected String getScreenName() {
        return "InputZiel";
    }


    @Override
    public void applyTitle() {
        setHeader(this.getString(R.string.title_Ziel), 1, null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = super.onCreateView(inflater, container, bundle);

        // prepareView runs only after the inherited view has been created.
        prepareView();

        return view;
    }


    /**
     * Expects HsmHelper.getLocations() to hold at least one entry, because elementAt(0) throws on
     * an empty list. The ticket is parsed first, so the destination is written after the ticket's
     * values.
     */
    @Override
    protected Fragment createFragment() {
        String ticket = null;
        Bundle fragArgs = getArguments();
        if (fragArgs != null) {
            ticket = fragArgs.getString("currTicket");
        }

        // Apply the ticket passed in the arguments
        if (ticket != null)
            AppHelper.getSelection().parseTicket(ticket);

        // use the first location as destination
        HsmHelper.setDestination((LocationEntry) HsmHelper.getLocations().elementAt(0));
        AppHelper.getSelection().setDestination(HsmHelper.getDestination());

        return PauswahlFragmentFactory.create(null, this);
    }
}
