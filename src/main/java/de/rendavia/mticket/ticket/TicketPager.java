package de.rendavia.mticket.ticket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.common.ColorParser;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a ticket's template (HTML), on the colour of the week; a tap on a page goes to the
 * page click listener.
 */
public class TicketPager extends ViewPager {

    private OnClickListener pageClickListener;

    public TicketPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageClickListener(OnClickListener listener) {
        this.pageClickListener = listener;
    }

    public void setTicket(Activity activity, BaseTicketMeta meta, TicketInfo info, String weekColor) {
        final List<String> pages = info.getContent().getPages() != null ? info.getContent().getPages() : new ArrayList<String>();
        final int background = weekColor != null ? ColorParser.parseColor(weekColor) : Color.WHITE;
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(getContext());
                page.setText(Html.fromHtml(pages.get(position)));
                page.setGravity(Gravity.CENTER_HORIZONTAL);
                page.setBackgroundColor(background);
                page.setOnClickListener(pageClickListener);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
