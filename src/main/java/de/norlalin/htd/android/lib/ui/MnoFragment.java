/*
 * Starts the purchase request on every resume, sending the current selection's ticket text and the
 * mobile number. A single waiting row shows until the reply arrives. The reply handler then
 * replaces that row with the error message, if any, else the server's message. The list view
 * serves only as a one-line text display.
 */
package de.norlalin.htd.android.lib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.RegionManager;

/**
 * Payment by the mobile operator's bill: the purchase of the chosen ticket is sent with the
 * number ("generic.TicketErwerbsProzess"); the answer is shown.
 */
public class MnoFragment extends BaseFragment implements DataAvailableListener {
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) view.findViewById(R.id.main_listview);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle(getString(R.string.frag_title_bez_waehlen));
        // Because the request starts in onResume, coming back to this screen sends it again.
        show(getString(R.string.msg_BitteWarten));
        DownloadProcessStarter.start(this, getActivity(), "generic.TicketErwerbsProzess",
                DateUtil.buildTag("ticket", AppHelper.getSelection().getCurrentTicket(), "mob", getMobileNumber()),
                "buyTicket", null, null, true, false, true, false);
    }

    @Override
    public void onDataAvailable(String process) {
        // The reply can arrive after the screen has been left; without an activity there is
        // nothing to update, and the adapter would get a null context.
        if (getActivity() != null) {
            String error = RegionManager.getErrorMessage();
            show(error.length() > 0 ? error : RegionManager.getMessage());
        }
    }

    private void show(String text) {
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.menu_row_text_only, R.id.txt_title,
                new String[] {text}));
    }

    @Override
    protected String getScreenName() {
        return "Mobilfunkrechnung";
    }
}
