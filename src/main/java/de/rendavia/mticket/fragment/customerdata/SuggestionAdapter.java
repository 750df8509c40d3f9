/*
 * Adapts the list inside a SuggestionInfo to a ListView, one TextView row per SuggestionItem
 * showing its text. setData swaps the whole SuggestionInfo and notifies attached lists so they
 * re-query count and rows. Positions serve as item ids, and getSuggestion is the lookup used both
 * for drawing rows and by callers reacting to clicks.
 */
package de.rendavia.mticket.fragment.customerdata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.rendavia.mticket.model.customer.SuggestionInfo;
import de.rendavia.mticket.model.customer.SuggestionItem;
import de.rentero.mobile.android.R;

public final class SuggestionAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private SuggestionInfo data;

    public SuggestionAdapter(final Context context, final SuggestionInfo suggestionInfo) {
        setData(suggestionInfo);

        inflater = LayoutInflater.from(context);
    }

    /**
     * Used by the constructor before the inflater is assigned; nothing in this method uses the
     * inflater.
     */
    public final void setData(final SuggestionInfo suggestionInfo) {
        data = suggestionInfo;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // The count always follows the current data, so data must be non-null whenever the list
        // asks for it.
        return data.getSuggestions().size();
    }

    public final SuggestionItem getSuggestion(int position) {
        return (SuggestionItem) data.getSuggestions().get(position);
    }

    @Override
    public final Object getItem(int position) {
        return getSuggestion(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are plain positions, so they refer to different suggestions after setData.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final SuggestionItem suggestion = getSuggestion(position);
        TextView v;

        // A recycled row is reused as a TextView, since every row this adapter creates comes from
        // suggestion_item as a TextView.
        if (convertView != null) {
            v = (TextView) convertView;
        } else {
            v = (TextView) inflater.inflate(R.layout.suggestion_item, parent, false);
        }

        v.setText(suggestion.getText());

        return v;
    }
}
