package com.ixvatro.MdvCompanion.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * A sheet at the bottom of a page: hidden, collapsed (its header), anchored (with its content at
 * most half the page high; only while the anchor is enabled) or expanded. A tap on the header
 * goes to the next state; each change is told to the callback at once.
 */
public class AnchorBottomSheetBehavior
{
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;
    public static final int STATE_ANCHOR_POINT = 6;

    public interface Callback
    {
        void onStateChanged(View bottomSheet, int newState);
    }

    private final View sheet;
    private final View content;
    private final Callback callback;
    private int state = STATE_HIDDEN;
    private boolean anchorEnabled = true;

    public AnchorBottomSheetBehavior(View sheet, View header, View content, Callback callback)
    {
        this.sheet = sheet;
        this.content = content;
        this.callback = callback;
        sheet.setVisibility(View.GONE);
        header.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setState(state == STATE_COLLAPSED ? (anchorEnabled ? STATE_ANCHOR_POINT : STATE_EXPANDED)
                        : state == STATE_ANCHOR_POINT ? STATE_EXPANDED : STATE_COLLAPSED);
            }
        });
    }

    public void setAnchorEnabled(boolean anchorEnabled)
    {
        this.anchorEnabled = anchorEnabled;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int newState)
    {
        if (newState == state)
        {
            return;
        }
        state = newState;
        sheet.setVisibility(state == STATE_HIDDEN ? View.GONE : View.VISIBLE);
        content.setVisibility(state == STATE_EXPANDED || state == STATE_ANCHOR_POINT ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        params.height = state == STATE_ANCHOR_POINT ? ((View) sheet.getParent()).getHeight() / 2 : ViewGroup.LayoutParams.WRAP_CONTENT;
        content.setLayoutParams(params);
        callback.onStateChanged(sheet, state);
    }
}
