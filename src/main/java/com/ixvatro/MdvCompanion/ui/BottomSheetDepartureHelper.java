/*
 * Loads the departures of a stop from the current time and appends up to five of them as rows to a
 * given view group. Each show aborts the previous request, so only the latest stop's answer is
 * drawn. Outcomes arrive on the request's thread and are posted to the main thread. There, the
 * identity check against request drops answers from aborted or replaced requests. Rows are
 * appended to content as it stands.
 */
package com.ixvatro.MdvCompanion.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.dm.DepartureMonitorRequest;

import java.util.List;

/** Shows the next departures of a stop in a map sheet's content. */
public class BottomSheetDepartureHelper implements IHttpListener
{
    /**
     * Most rows drawn from one answer.
     */
    private static final int COUNT = 5;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private DepartureMonitorRequest request;
    private ViewGroup content;

    public void show(Odv stop, ViewGroup content)
    {
        // abort only flags the old request; when its run ends it still calls onAborted, which is
        // dropped because request no longer refers to it.
        abort();
        this.content = content;
        request = new DepartureMonitorRequest(stop, System.currentTimeMillis(), this);
        request.start();
    }

    /** Drops the running request; its answer is not shown. */
    public void abort()
    {
        if (request != null)
        {
            request.abort();
            request = null;
        }
    }

    @Override
    public void onResponseReceived(final HttpRequest answered)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (answered == request)
                {
                    // Cleared so a later abort does not flag a request that has already finished.
                    request = null;
                    List<Departure> departures = ((DepartureMonitorRequest) answered).getDepartures();
                    // Bounded by the list's size: 3 departures draw all 3, and 8 draw the first 5.
                    for (Departure d : departures.subList(0, Math.min(COUNT, departures.size())))
                    {
                        addRow(DateFormat.format("HH:mm", d.getPlannedTime()) + "   " + d.getLine().getNumber() + "   " + d.getLine().getDestination());
                    }
                }
            }
        });
    }

    @Override
    public void onAborted(final HttpRequest answered)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only a failure of the current request shows the unreachable row; a request
                // dropped by abort was already replaced or set to null.
                if (answered == request)
                {
                    request = null;
                    addRow(I18n.get("Efa.Unreachable"));
                }
            }
        });
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {
    }

    /**
     * Inflated with content's own context, so it works without a fragment or activity reference.
     */
    private void addRow(CharSequence text)
    {
        TextView row = (TextView) LayoutInflater.from(content.getContext()).inflate(R.layout.journey_row, content, false);
        row.setText(text);
        content.addView(row);
    }
}
