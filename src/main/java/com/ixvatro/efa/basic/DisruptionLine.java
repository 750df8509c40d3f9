package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A line with its current disruptions. */
public class DisruptionLine implements Serializable
{
    private final Line line;

    public DisruptionLine(Line line)
    {
        this.line = line;
    }

    public Line getLine()
    {
        return line;
    }
}
