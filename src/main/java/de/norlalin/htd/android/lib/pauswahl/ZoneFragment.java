/*
 * Stop-selection screen for the start zone. createFragment applies any ticket from the arguments
 * to the shared selection and takes the first entry of HsmHelper's locations as the start in both
 * HsmHelper and the selection. It then returns the next screen from PauswahlFragmentFactory.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.StopSelectionFragment;
import de.norlalin.htd.android.lib.dbobj.LocationEntry;
import de.norlalin.htd.android.lib.hsm.HsmHelper;
import de.norlalin.htd.android.lib.pauswahl.obj.PauswahlFragmentFactory;

public class ZoneFragment extends StopSelectionFragment {

    @Override
    protected String getScreenName() {
        return "InputZone";
    }

    @Override
    public void applyTitle() {
        setHeader(this.getString(R.string.title_Start), 1, null);
    }

    @Override
    protected Fragment createFragment() {
        // Requires at least one location, because elementAt(0) throws on an empty list. The start
        // is written after the ticket is parsed, so it follows the ticket's values.
        Bundle fragArgs = getArguments();
        String ticket = null;

        if (fragArgs != null) {
            ticket = fragArgs.getString("currTicket");
        }

        // Apply the ticket passed in the arguments
        if (ticket != null)

            AppHelper.getSelection().parseTicket(ticket);

        // get the first zone
        HsmHelper.setStart((LocationEntry) HsmHelper.getLocations().elementAt(0));

        // take this zone as start of the selection
        AppHelper.getSelection().setStart(HsmHelper.getStart());

        return PauswahlFragmentFactory.create(null, this);

    }
}
