/*
 * Reads every stored favourite on a background thread and turns each into one text line. It then
 * puts the lines and a result code on the given connector, which it also returns. No onPostExecute
 * is defined, so this task only fills the connector.
 */
package de.norlalin.htd.android.lib.task;

import android.content.Context;
import android.os.AsyncTask;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Favorite;

import java.util.ArrayList;

/**
 * Gives the calling app the stored favourites ("id#type#kvp#title"), result 1; 2 when none.
 */
public class FavoritenAbfrageTask extends AsyncTask<Void, Void, ExternalConnector> {
    private final Context context;
    private final ExternalConnector connector;

    public FavoritenAbfrageTask(Context context, ExternalConnector connector) {
        this.context = context;
        this.connector = connector;
    }

    @Override
    protected ExternalConnector doInBackground(Void... v) {
        ArrayList<String> list = new ArrayList<String>();
        for (Object o : DatabaseHelper.getInstance(context).getFavorites()) {
            Favorite f = (Favorite) o;
            list.add(f.getId() + "#" + f.getType() + "#" + f.getKvpId() + "#" + f.getTitle());
        }
        connector.setFavoriten(list);
        connector.setResult(list.isEmpty() ? 2 : 1);
        return connector;
    }
}
