/*
 * Immutable terms-and-conditions notice with a type, a URL and a text. It is built either from
 * JSON or from the server URL and a portal id. The constructor is private.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

import de.norlalin.htd.android.lib.AppHelper;

/**
 * Klasse für Terms and Conditions
 */

public class TermsInfo
{
    private final int typ;
    private final String url;
    private final String text;
    
    public static TermsInfo fromJson(JSONObject json)
    {
        TermsInfo result;
        try
        {
            // If any of the keys typ, url or text is missing or mistyped, the stack trace is
            // printed and a fallback with type 1 and fixed URL and text is returned.
            int typ = json.getInt("typ");
            String url = json.getString("url");
            String text = json.getString("text");
            result = new TermsInfo(typ, url, text);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            result = new TermsInfo(1, "http://www.ticketportal.example/", "Bitte akzeptieren Sie für die Nutzung des HandyTicket Kaufes die AGB und Datenschutzbestimmungen.");
        }
        return result;
    }
    
    /**
     * Removes every occurrence of "dataportal" from the server URL and appends the suffix
     * directly, without adding a slash. For portal 42 the suffix is "web/x/42/agb.html". The text
     * is fixed.
     */
    public static TermsInfo create(int typ, int portalId)
    {
        String url = AppHelper.getServerUrl();
        url = url.replaceAll("dataportal", "");
        url += "web/x/" + portalId + "/agb.html";
        return new TermsInfo(typ, url, "Bitte akzeptieren Sie für die Nutzung des HandyTicket Kaufes die AGB und Datenschutzbestimmungen.");
    }
    
    private TermsInfo(int typ, String url, String text)
    {
        this.typ = typ;
        this.url = url;
        this.text = text;
    }
    
    public int getTyp()
    {
        return typ;
    }
    
    public String getUrl()
    {
        return url;
    }
    
    public String getText()
    {
        return text;
    }    
}
