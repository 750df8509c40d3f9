package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Images of the app looked up by resource name. */
public final class ImageHelper
{
    private ImageHelper()
    {
    }

    /** The drawable's id, or 0 when the app has none of that name. */
    public static int getDrawableId(Context context, String name)
    {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** The drawable decoded as a bitmap, or null when there is none of that name. */
    public static Bitmap getBitmap(Context context, String name)
    {
        int id = getDrawableId(context, name);
        return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
    }
}
