/*
 * Caches the five views of one favorites row, stored as the row's tag so FavoritenAdapter can
 * refill recycled rows.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageView;
import android.widget.TextView;

public class FavoritenViewHolder {
    final FavoritenAdapter adapter;

    public FavoritenViewHolder(FavoritenAdapter pAdapter) {
        this.adapter = pAdapter;
    }

    public ImageView icon;
    public TextView title;
    public TextView subtitle;
    public TextView details;
    public TextView largeText;
}
