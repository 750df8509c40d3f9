/*
 * Lets the user pick one of the tickets listed by the parent screen, confirm it in a dialog, and
 * send a cancellation request for it. The picked ticket is held in a field between the row click,
 * the dialog answer and the server callback. When the reply carries no error message, the ticket
 * is deleted from the local database and the list is rebuilt.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.AendernFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DialogUtil;
import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.RegionManager;

/**
 * Cancels a bought ticket: the valid tickets; a confirmed choice asks the server to cancel it,
 * and a cancelled ticket leaves the list.
 */
public class StornoFragment extends AendernFragment implements AdapterView.OnItemClickListener, DataAvailableListener {
    /**
     * Set on each row click and read both when the dialog is confirmed and when the reply arrives;
     * it stays null until the first click.
     */
    private Ticket chosen = null;

    @Override
    protected void showTickets() {
        super.showTickets();
        updateTitle(getString(R.string.title_Storno));
        // With no tickets the list takes no clicks at all.
        listView.setOnItemClickListener(tickets.isEmpty() ? null : this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        chosen = tickets.get(position);
        DialogUtil.showConfirmDialog(getActivity(), R.string.title_Storno, chosen.getTitle(), R.string.polish_command_ok,
                this, true);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button only closes the dialog; the request goes out only for the positive
        // button after a ticket was picked.
        if (which == DialogInterface.BUTTON_POSITIVE && chosen != null) {
            DownloadProcessStarter.start(this, getActivity(), "generic.StornoProzess",
                    DateUtil.buildTag("storno", chosen.getId(), "kvpId", String.valueOf(chosen.getKvpId())), null, null,
                    null, true, false, true, true);
        }
        dialog.dismiss();
    }

    @Override
    public void onDataAvailable(String process) {
        if (RegionManager.getErrorMessage().length() == 0 && getActivity() != null) {
            DatabaseHelper.getInstance(getActivity()).deleteTicket(chosen.getId());
            showTickets();
            showInformation(getString(R.string.msg_storno_ok), false);
        }
    }

    @Override
    protected String getScreenName() {
        return "Storno";
    }
}
