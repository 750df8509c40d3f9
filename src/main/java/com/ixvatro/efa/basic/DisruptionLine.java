/*
 * Holds one line, fixed when the object is built, together with its list of disruption notices;
 * getDisruptions returns the list field itself, so adding to the returned list changes this
 * object.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/** A line with its current disruptions. */
public class DisruptionLine implements Serializable
{
    private final Line line;
    /**
     * Starts empty, so a DisruptionLine built through the constructor reads as having no notices
     * rather than a null list.
     */
    private ArrayList<Disruption> disruptions = new ArrayList<>();

    public DisruptionLine(Line line)
    {
        this.line = line;
    }

    public Line getLine()
    {
        return line;
    }

    public ArrayList<Disruption> getDisruptions()
    {
        return disruptions;
    }

    /** One notice: its subject and its text. */
    public static class Disruption implements Serializable
    {
        private String title;
        private String text;

        public String getTitle()
        {
            return title;
        }

        public String getText()
        {
            return text;
        }
    }
}
