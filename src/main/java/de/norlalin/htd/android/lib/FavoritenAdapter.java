/*
 * Renders Favorite entries into favoriten_listitem rows. Each recycled row's FavoritenViewHolder
 * is reused, so findViewById runs only once per row. Every row looks up its KVP through
 * DatabaseHelper to append the KVP name to the title. The title is split at "#" into a main text
 * and a subtitle. Type 1 and 2 entries show the title, subtitle and details lines, while type 4
 * shows only a large text.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.dbobj.Kvp;

public class FavoritenAdapter extends ArrayAdapter {
    Context context;

    /**
     * Read once at construction from ACTIVE_KVP, with -1 when the preference is unset.
     */
    int activeKvp;

    public FavoritenAdapter(Context context, List objects, int layoutResourceId) {
        super(context, layoutResourceId, objects);
        this.context = context;

        this.activeKvp = context.getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
    }

    /**
     * A null convertView gets a fresh layout and holder stored as the view tag. A recycled view
     * brings its holder back through getTag.
     */
    public View getView(int index, View convertView, ViewGroup parent) {
        FavoritenViewHolder holder;

        if (convertView == null) {
            holder = new FavoritenViewHolder(this);
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.favoriten_listitem, null);
            holder.title = (TextView) convertView.findViewById(R.id.text1);
            holder.subtitle = (TextView) convertView.findViewById(R.id.text1a);
            holder.details = (TextView) convertView.findViewById(R.id.text2);
            holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
            holder.largeText = (TextView) convertView.findViewById(R.id.text_large);
            convertView.setTag(holder);

        } else {
            holder = (FavoritenViewHolder) convertView.getTag();
        }

        Favorite entry = (Favorite)getItem(index);
        Kvp kvp = DatabaseHelper
                .getInstance(getContext()).getKvp(entry.getKvpId());

        // For example, the title "Zone A#Adults" splits into ["Zone A", "Adults"], giving "Zone A
        // - <kvp name>" with the subtitle "Adults". A title without "#" leaves the subtitle empty.
        // In details, every "#" becomes ", ".
        String[] texts = entry.getTitle().split("#");

        holder.title.setText(texts[0] + " - " + kvp.getName());
        holder.subtitle.setText(texts.length > 1 ? texts[1] : "");
        holder.details.setText(entry.getDetails().replaceAll("#", ", "));
        holder.largeText.setText(texts[0]);

        // Type values other than 1, 2 and 4 change neither the icon nor the visibility, so a
        // recycled row keeps the settings of its previous item.
        switch (entry.getType()) {
            case 1:
                holder.icon.setImageResource(R.drawable.ic_ticket_new);

                holder.title.setVisibility(TextView.VISIBLE);
                holder.subtitle.setVisibility(TextView.VISIBLE);
                holder.details.setVisibility(TextView.VISIBLE);

                holder.largeText.setVisibility(TextView.GONE);

                break;

            case 2:
                holder.icon.setImageResource(R.drawable.ic_verbindungen);

                holder.title.setVisibility(TextView.VISIBLE);
                holder.subtitle.setVisibility(TextView.VISIBLE);
                holder.details.setVisibility(TextView.VISIBLE);

                holder.largeText.setVisibility(TextView.GONE);

                break;

            // Type 4 rows hide the three-line layout and show only the first title part in large
            // text.
            case 4:
                holder.icon.setImageResource(R.drawable.ic_haltestelle);
                holder.title.setVisibility(TextView.GONE);
                holder.subtitle.setVisibility(TextView.GONE);
                holder.details.setVisibility(TextView.GONE);

                holder.largeText.setVisibility(TextView.VISIBLE);

                break;
        }

        return convertView;
    }
}
