/*
 * Wraps the encoded name in a search element and runs DataTask's request with process step
 * listOrganisations. The params given to execute are ignored and replaced by these values.
 */
package de.norlalin.htd.ipsi;

import android.app.Dialog;

import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DataTask;
import de.norlalin.htd.android.lib.util.DateUtil;

/**
 * Searches the organisation list for a name; the found regions are in RegionManager.getRegions().
 */
public class ListOrganisationTask extends DataTask {
    private final String name;

    public ListOrganisationTask(DataAvailableListener listener, Dialog dialog, String process, String name) {
        super(listener, dialog, process);
        this.name = name;
    }

    @Override
    protected String doInBackground(String... params) {
        return super.doInBackground("<search>" + DateUtil.encodeData(name) + "</search>", "listOrganisations", null);
    }
}
