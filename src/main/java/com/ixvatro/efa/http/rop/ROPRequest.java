package com.ixvatro.efa.http.rop;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaRequest;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Asks the planner for the lines whose number or name holds the filter text, one per direction
 * unless the notification parameters merge the directions.
 */
public class ROPRequest extends EfaRequest
{
    /** The planner's kind of line request. */
    public String lineReqType;
    private ArrayList<Line> lines = new ArrayList<>();

    public ROPRequest(String filter, IHttpListener listener)
    {
        super("XML_LINELIST_REQUEST", listener);
        parameters.put("lineName", filter);
    }

    /** Adds parameters given as name=value, joined by "&". */
    public void setNotificationLineSearchParameters(String additionalParameters)
    {
        for (String pair : additionalParameters.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                parameters.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    @Override
    protected String getUrl() throws IOException
    {
        if (lineReqType != null)
        {
            parameters.put("lineReqType", lineReqType);
        }
        return super.getUrl();
    }

    @Override
    protected void parse(JsonObject answer)
    {
        lines = GSON.fromJson(answer.get("lines"), new TypeToken<ArrayList<Line>>() {}.getType());
    }

    public ArrayList<Line> getLines()
    {
        return lines;
    }
}
