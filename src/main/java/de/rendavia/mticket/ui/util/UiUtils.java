/*
 * Small UI helpers: simulated taps and cursor placement, scrolling to the first invalid form
 * field, theme-based color and drawable lookup, and loading drawables by name or from Base64 text.
 * Theme lookups resolve the style named by the current backend, falling back to ThemeDefault. They
 * read attributes from that style rather than from the context's own theme.
 */
package de.rendavia.mticket.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldItemView;
import de.rentero.mobile.android.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class UiUtils {

    private static final String TAG = UiUtils.class.getSimpleName();

    /**
     * The Handler binds to the calling thread's looper, so this must be called on a thread with a
     * looper. The zero delay still defers the tap until the current message has been handled.
     */
    public static void clickView(final View view) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A down and an up event at the view's top-left corner, both stamped with the
                // current uptime, form one tap. Both are recycled after dispatch.
                MotionEvent touchDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0);
                MotionEvent touchUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0);

                view.dispatchTouchEvent(touchDown);
                view.dispatchTouchEvent(touchUp);

                touchDown.recycle();
                touchUp.recycle();
            }
        }, 0);
    }

    public static void focusAndMoveCursorToEnd(final EditText editText) {
        // Set focus
        clickView(editText);

        Handler handler = new Handler();
        // Posted after clickView's runnable on the same looper, so the cursor moves to the end of
        // the text only after the simulated tap has run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Move cursor to end.
                editText.setSelection(editText.getText().length());
            }
        }, 0);
    }

    public static void scrollToFirstErrorField(FieldHandler fieldHandler, ScrollView scrollView) {
        LogCat.v(TAG, "scrollToErrorField");

        FieldItemView firstErrorField = fieldHandler.getFirstErrorField();
        if (firstErrorField != null) {
            LogCat.v(TAG, "scrollToErrorField firstErrorField=" + firstErrorField);

            // The scroll target is the error field's bottom plus the heights of all fields before
            // it. For example, earlier fields of 100 and 120 px and a bottom of 80 give 300.
            int height = firstErrorField.getBottom();
            int position = fieldHandler.indexOf(firstErrorField);
            for (int i=0; i<position; i++) {
                height += fieldHandler.getFieldAt(i).getHeight();
            }

            LogCat.v(TAG, "scrollToErrorField height: " + height);
            scrollView.scrollTo(0, height);
        } else {
            LogCat.d(TAG, "but no Error Field Found!");
        }
    }

    /**
     * Returns the Color value for the specified resource of the given theme.
     *
     * @param context       A Context Object, to be used for getting the themed color.
     * @param attrId        the theme color attribute id.
     * @return The color at the specified resource id. E.g. "-3224442".
     */
    public static int getThemeColor(Context context, int attrId) {
        // If reading throws, the error is logged with the attribute's resource name and 0 is
        // returned. An attribute missing from the style also yields the default 0.
        TypedArray a = getThemeTypedArray(context, attrId);
        int ret = 0;
        try {
            ret = a.getColor(0, 0);
        } catch (Exception e) {
            String name = context.getResources().getResourceName(attrId);
            LogCat.e(TAG, new StringBuilder(2).append("getThemeColor() error at attr_name: ").append(name).append(" (id: ").append(attrId).append(")").toString());
        } finally {
            // recycle runs on every path, because a TypedArray must be returned once it has been
            // read.
            a.recycle();
        }
        return ret;
    }

    /**
     * Returns the drawable resource id for the specified resource of the currently running theme.
     *
     * @param context       A Context Object, to be used for getting the themed drawable id.
     * @param attrId        the theme drawable attribute id.
     * @return The drawable id at the specified resource id. E.g. "210".
     */
    public static int getThemeDrawableId(Context context, int attrId) {
        TypedArray a = getThemeTypedArray(context, attrId);
        int ret = 0;
        try {
            // Same pattern as getThemeColor: 0 is returned when the attribute is missing or cannot
            // be read.
            ret = a.getResourceId(0, 0);
        } catch (Exception e) {
            String name = context.getResources().getResourceName(attrId);
            LogCat.e(TAG, new StringBuilder(2).append("getThemeDrawable() error at attr_name: ").append(name).append(" (id: ").append(attrId).append(")").toString());
        } finally {
            a.recycle();
        }
        return ret;
    }

    private static TypedArray getThemeTypedArray(Context context, int attrId) {
        Resources.Theme theme = context.getTheme();
        int themeId = getThemeStyleId(context);
        // The attribute is resolved against the backend's style id rather than the context's
        // current theme.
        return theme.obtainStyledAttributes(themeId, new int[]{attrId});
    }

    public static Drawable getDrawableByName(Context context, String drawableName) {
        Drawable drawable = null;

		// Drawable names are looked up in the package that owns R.raw.info_options. getIdentifier
		// yields 0 for an unknown name, and then null is returned.
		String packageName = context.getResources().getResourcePackageName(R.raw.info_options);
		int resourceId = context.getResources().getIdentifier(drawableName, "drawable", packageName);
		if (resourceId == 0) {
			LogCat.e(TAG, "getDrawableByName(): No drawable found with the name \"" + drawableName + "\"");
		} else {
			drawable = context.getResources().getDrawable(resourceId);
		}

        return drawable;
    }

    public static Drawable decodeBase64Drawable(Context context, String base64String) {
        Resources res = context.getResources();
        BitmapDrawable drawable;
        try {
            byte[] imageBytes = Base64.decode(base64String, Base64.DEFAULT);
            InputStream is = new ByteArrayInputStream(imageBytes);
            drawable = new BitmapDrawable(res, is);
            // Valid Base64 that is not an image leaves the bitmap null. That case and any
            // exception, such as malformed Base64, both fall back to the fallback_pixel drawable.
            if (drawable.getBitmap() == null) {
                LogCat.e(TAG, "decodeBase64Drawable(): decoded bytes are not a valid image");
                drawable = (BitmapDrawable) res.getDrawable(R.drawable.fallback_pixel);
            }
        } catch (Exception e) {
            LogCat.stackTrace(TAG, e.getMessage(), e);
            drawable = (BitmapDrawable) res.getDrawable(R.drawable.fallback_pixel);
        }
        return drawable;
    }

    /**
     * Get Theme name from system and return the matching android style.
     */
    public static int getThemeStyleId(Context context) {
        String themeName = BackendManager.getInstance().getThemeName();
        int themeId = getStyleId(context, themeName);
        // An unknown backend theme name falls back to ThemeDefault. If that style is also missing,
        // a RuntimeException is thrown, so any returned id is non-zero.
        if (themeId == 0) {
            themeName = "ThemeDefault";
            themeId = getStyleId(context, themeName);
            if (themeId == 0) {
                throw new RuntimeException("No machting Theme found. Even a default Theme is not available.");
            }
        }
        return themeId;
    }

    private static int getStyleId(Context context, String themeName) {
        // getIdentifier returns 0 when the package has no style with that name.
        String packageName = ResourceUtils.getPackageName(context.getResources());
        return context.getResources().getIdentifier(themeName, "style", packageName);
    }

}
