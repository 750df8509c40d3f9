package com.ixvatro.common.commands;

import java.util.HashMap;
import java.util.Map;

/** A command a fragment sends to its host: a name and named parameters. */
public class Command
{
    private final String name;
    private final Map<String, Object> parameters = new HashMap<>();

    public Command(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setParameter(String key, Object value)
    {
        parameters.put(key, value);
    }

    public Object getParameter(String key)
    {
        return parameters.get(key);
    }
}
