/*
 * Adapter for the server choices: each row is the platform's single-line item whose text is
 * replaced by the server's label. As a login listener, it redraws all rows when the user logs in
 * or out.
 */
package de.rendavia.mticket.fragment.login;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.rendavia.mticket.RenteroLibraryLoginEventListener;
import de.rendavia.mticket.model.tconnect.TConnectServer;

import java.util.List;

/**
 * The T-Connect servers the login screen offers, by their label; redrawn when the login changes.
 */
public class TConnectServerAdapter extends ArrayAdapter<TConnectServer> implements RenteroLibraryLoginEventListener {

    public TConnectServerAdapter(Context context, List<TConnectServer> servers) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, servers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and fills text1 with the item's toString();
        // the label then overwrites that text.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getLabel());
        return view;
    }

    @Override
    public void onUserLoggedIn() {
        // Rebinds every visible row, so getView runs again.
        notifyDataSetChanged();
    }

    @Override
    public void onUserLoggedOut() {
        notifyDataSetChanged();
    }
}
