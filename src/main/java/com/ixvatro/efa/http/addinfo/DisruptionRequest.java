/*
 * Asks the planner's XML_ADDINFO_REQUEST for the given moment and keeps the lines read from the
 * answer's lines array. Until an answer has been parsed, the getter returns an empty list.
 */
package com.ixvatro.efa.http.addinfo;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.DisruptionLine;
import com.ixvatro.efa.http.EfaRequest;

import java.util.ArrayList;

/** Asks the planner for the lines disrupted at the given time, each with its notices. */
public class DisruptionRequest extends EfaRequest
{
    private ArrayList<DisruptionLine> disruptionLines = new ArrayList<>();

    public DisruptionRequest(long time, IHttpListener listener)
    {
        super("XML_ADDINFO_REQUEST", listener);
        setTime(time);
    }

    @Override
    protected void parse(JsonObject answer)
    {
        // Replaces the list as a whole. If the answer has no lines member, Gson gives null here,
        // and the getter then returns null.
        disruptionLines = GSON.fromJson(answer.get("lines"), new TypeToken<ArrayList<DisruptionLine>>() {}.getType());
    }

    public ArrayList<DisruptionLine> getDisruptionLines()
    {
        return disruptionLines;
    }
}
