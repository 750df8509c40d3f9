package com.ixvatro.common.util.ui;

import android.content.Context;

/** Sizes on the screen. */
public class UIHelper
{
    /** Density-independent pixels as whole pixels of this screen. */
    public static int convertDpToPixelAsInt(float dp, Context context)
    {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
