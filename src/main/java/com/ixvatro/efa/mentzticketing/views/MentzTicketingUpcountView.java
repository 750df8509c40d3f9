package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;

import java.util.Locale;

/**
 * The time since the purchase, counting up each second by the server's clock, so that a shown
 * ticket can be told from a picture of one. Shown only while the order is valid.
 */
public class MentzTicketingUpcountView extends TextView
{
    private MentzTicketingPurchasedTicket order;
    private long since;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            long seconds = Math.max(0, (MentzTicketingManager.nowTimeStamp() - since) / 1000);
            setText(getContext().getString(R.string.mentzticketing_upcount).replace("{$}",
                    String.format(Locale.GERMANY, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)));
            postDelayed(this, 1000);
        }
    };

    public MentzTicketingUpcountView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOrder(MentzTicketingPurchasedTicket order)
    {
        this.order = order;
    }

    public void start(long since)
    {
        this.since = since;
        stop();
        setVisibility(order != null && order.isValid() ? View.VISIBLE : View.GONE);
        if (getVisibility() == View.VISIBLE)
        {
            tick.run();
        }
    }

    public void stop()
    {
        removeCallbacks(tick);
    }
}
