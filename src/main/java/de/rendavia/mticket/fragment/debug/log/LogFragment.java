/*
 * Shows the newest rows of the invocation table as a plain text list, one entry per row: the time,
 * the method and its arguments, then the result and the exception when they are present. The rows
 * are read once, synchronously, when the view is created, so the list does not change while the
 * page stays open.
 */
package de.rendavia.mticket.fragment.debug.log;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.database.DatabaseProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The debug pager's log page: the library's action log (calls and their results), newest first.
 */
public class LogFragment extends BaseFragment {

    /**
     * Upper bound on the rows read; it is passed to the query as its limit.
     */
    private static final int MAX_ENTRIES = 200;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, readLog()));
        return list;
    }

    private List<String> readLog() {
        List<String> lines = new ArrayList<>();
        // The column order fixes the indices read below: 0 time, 1 method, 2 args, 3 result, 4
        // exception.
        Cursor c = DatabaseProvider.getInstance(getActivity()).getReadableDatabase().query("invocation",
                new String[]{"time", "method", "args", "result", "exception"}, null, null, null, null,
                "time DESC", String.valueOf(MAX_ENTRIES));
        try {
            while (c.moveToNext()) {
                // The time column is taken as epoch milliseconds, and %<tT reuses the same Date,
                // so one value prints as a date and then a time, e.g. "2020-01-31 14:05:09 ".
                StringBuilder line = new StringBuilder(FormatUtils.format("%tF %<tT ", new Date(c.getLong(0))));
                line.append(c.getString(1)).append('\n').append(c.getString(2));
                // Only columns 3 and 4 are optional: a null result or exception adds no line.
                for (int i = 3; i <= 4; i++) {
                    if (c.getString(i) != null) {
                        line.append('\n').append(c.getString(i));
                    }
                }
                lines.add(line.toString());
            }
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            c.close();
        }
        return lines;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
