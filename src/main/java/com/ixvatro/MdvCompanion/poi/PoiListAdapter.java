/*
 * Binds CompanionPoiItem entries to list rows, each showing an optional icon, a label and a
 * checkbox. Rows are recycled with a tagged holder, so each bind resets the icon, text, check
 * state and both click listeners for the current position. Ticking a checkbox flips the item's
 * enabled flag directly. Tapping the row only reports the position to the optional
 * PoiListAdapterListener.
 */
package com.ixvatro.MdvCompanion.poi;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;

public class PoiListAdapter extends ArrayAdapter<CompanionPoiItem>
{
    private final int layoutRes;

    private PoiListAdapterListener clickListener;

    public PoiListAdapter( @NonNull  Context context, @LayoutRes int resource )
    {
        // The adapter starts with an empty list; items are added through ArrayAdapter's own
        // methods.
        super( context, resource );
        layoutRes = resource;
    }

    @Override
    public @NonNull View getView( final int position, @Nullable View row, @NonNull ViewGroup parent )
    {
        PoiItemHolder holder;

        // A new row is inflated once and its child views are stored in the tag; recycled rows
        // reuse that holder and skip the findViewById lookups.
        if ( row == null )
        {
            LayoutInflater inflater = LayoutInflater.from( getContext( ) );
            row = inflater.inflate( layoutRes, parent, false );

            holder = new PoiItemHolder( );
            holder.poiIcon  = ( ImageView ) row.findViewById( R.id.poi_icon );
            holder.poiLabel = ( TextView  ) row.findViewById( R.id.poi_label );
            holder.checkbox = ( CheckBox  ) row.findViewById( R.id.poi_checkbox );

            row.setTag( holder );
        }
        else
        {
            holder = ( PoiItemHolder ) row.getTag( );
        }

        final CompanionPoiItem poiItem = getItem( position );

        // An iconId of -1 means there is no icon, and the icon view is removed from the layout
        // instead of showing a stale image from a recycled row.
        if ( poiItem.iconId != -1 )
        {
            holder.poiIcon.setVisibility( View.VISIBLE );
            holder.poiIcon.setImageResource( poiItem.iconId );
        }
        else
        {
            holder.poiIcon.setVisibility( View.GONE );
        }

        holder.poiLabel.setText( poiItem.labelId );
        holder.checkbox.setChecked( poiItem.isEnabled );
        // A new listener is set on every bind, so a recycled checkbox always toggles the item now
        // shown and not the item it showed before.
        holder.checkbox.setOnClickListener( new View.OnClickListener( )
        {
            @Override
            public void onClick( View view )
            {
                // Flips the model's own flag rather than reading the checkbox, so the model and
                // the tick mark both change on one click.
                poiItem.setEnabled( !poiItem.isEnabled( ) );
            }
        } );

        row.setOnClickListener( new View.OnClickListener( )
        {
            @Override
            public void onClick( View view )
            {
                if ( clickListener != null )
                {
                    // Passes the position captured at bind time, which is the index of this item
                    // in the adapter.
                    clickListener.onRowclicked( position );
                }
            }
        } );

        return row;
    }

    public void setClickListener( PoiListAdapterListener listener )
    {
        clickListener = listener;
    }

    static class PoiItemHolder
    {
        ImageView poiIcon;
        TextView  poiLabel;
        CheckBox  checkbox;
    }

    public interface PoiListAdapterListener
    {
        public void onRowclicked( int position );
    }
}
