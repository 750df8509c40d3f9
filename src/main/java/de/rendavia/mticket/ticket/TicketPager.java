/*
 * Shows a ticket's HTML pages as swipeable WebViews. setTicket installs a new adapter that creates
 * one WebView per page string on demand and removes it when the pager discards it. The background
 * colour is resolved once per setTicket call and shared by all pages. Taps are detected per page
 * and forwarded to whichever listener is set when the tap happens.
 */
package de.rendavia.mticket.ticket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.rendavia.mticket.common.ColorParser;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a ticket's template (HTML in web views), on the colour of the week; a tap on a page
 * goes to the page click listener.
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
        // A null page list becomes an empty one, so getCount returns 0 and the pager shows no
        // pages instead of failing.
        final List<String> pages = info.getContent().getPages() != null ? info.getContent().getPages() : new ArrayList<String>();
        // Without a week colour the pages fall back to white.
        final int background = weekColor != null ? ColorParser.parseColor(weekColor) : Color.WHITE;
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the WebView itself as the page key, so an identity
                // comparison is enough here.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final WebView page = new WebView(getContext());
                page.loadDataWithBaseURL(null, pages.get(position), "text/html", "utf-8", null);
                page.setBackgroundColor(background);
                // a WebView takes the touches itself: a tap (not a swipe) goes to the listener
                final GestureDetector taps = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        // The listener is read at tap time, so a listener set after setTicket
                        // still takes effect.
                        if (pageClickListener != null) {
                            pageClickListener.onClick(page);
                        }
                        return false;
                    }
                });
                page.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        taps.onTouchEvent(event);
                        // Returning false here and from onSingleTapUp leaves every event with the
                        // WebView, so the detector only observes touches and never consumes them.
                        return false;
                    }
                });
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
