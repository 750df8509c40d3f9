package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.norlalin.efm.client.common.xml.XmlNode;
import de.norlalin.htd.android.lib.config.ConfigReader;

import java.util.Calendar;

/**
 * The "HTD" preferences, the active region, the TM structure version and small XML helpers.
 */
public final class DateUtil {
    private DateUtil() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
    }

    public static void setActiveKvp(Context context, int kvp) {
        getPreferences(context).edit().putInt("ACTIVE_KVP", kvp).commit();
    }

    /** The TM structure version (meta-data tmsv, e.g. "6.0.0") as numbers; missing parts are 0. */
    public static int[] getTmVersion(Context context) {
        int[] version = new int[3];
        String[] parts = StringUtil.safeTrim(new ConfigReader(context).getValue("tmsv")).split("\\.");
        for (int i = 0; i < parts.length && i < 3; i++) {
            try {
                version[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                version[i] = 0;
            }
        }
        return version;
    }

    public static Calendar fromMillis(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    /** {@code <tag attr="value">text</tag>}, the text escaped. */
    public static String buildTag(String tag, String text, String attribute, String attributeValue) {
        XmlNode node = new XmlNode(tag, text);
        if (attribute != null) {
            node.setAttribute(attribute, attributeValue);
        }
        return node.toString();
    }

    /** Escapes text for XML. */
    public static String encodeData(String text) {
        return XmlNode.escape(StringUtil.safeTrim(text));
    }

    /** Wraps data (itself XML or text) in {@code <tag>}; without a tag the data stays as it is. */
    public static String encodeData(String data, String tag, String attribute, String attributeValue) {
        if (tag == null) {
            return data;
        }
        String attr = attribute == null ? "" : " " + attribute + "=\"" + encodeData(attributeValue) + "\"";
        return "<" + tag + attr + ">" + data + "</" + tag + ">";
    }
}
