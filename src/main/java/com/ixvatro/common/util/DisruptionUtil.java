package com.ixvatro.common.util;

import com.ixvatro.efa.basic.Line;

/** Helpers for the disruption lists. */
public final class DisruptionUtil
{
    private DisruptionUtil()
    {
    }

    /** The same text for a line in either direction: its net, branch and number. */
    public static String createIdentifierForLine(Line line)
    {
        return line.getNet() + ":" + line.getBranch() + ":" + line.getNumber();
    }
}
