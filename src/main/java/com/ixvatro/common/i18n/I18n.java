package com.ixvatro.common.i18n;

import android.content.Context;

import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * The app's texts by key, read from assets/i18n/LANGUAGE.properties (UTF-8). The language may be
 * set before the context is known: the file is read on the first get after both are there.
 */
public final class I18n
{
    private static Context context;
    private static String language = "de";
    private static Properties texts;

    private I18n()
    {
    }

    public static synchronized void init(Context appContext)
    {
        context = appContext.getApplicationContext();
    }

    public static synchronized void setLanguage(String newLanguage)
    {
        language = newLanguage;
        texts = null;
    }

    /** The text for key, or the key itself when the file has none. */
    public static synchronized String get(String key)
    {
        if (texts == null && context != null)
        {
            texts = new Properties();
            try (Reader in = new InputStreamReader(context.getAssets().open("i18n/" + language + ".properties"), "UTF-8"))
            {
                texts.load(in);
            }
            catch (IOException ex)
            {
                MDVLogger.w("I18n", "no texts for " + language, ex);
            }
        }
        return texts == null ? key : texts.getProperty(key, key);
    }
}
