/*
 * Entry for a ticket region (kvp) in a list, built on DaoItem, from which it takes the id,
 * position and paramList fields. It is created from a DbObject or from explicit values.
 * Comparisons with other TicketEntry and with TicketGroup objects order a mixed list by id or
 * name, ignoring case. The entry whose numeric id equals sortIndex comes first. setSortIndex must
 * therefore be called on every element before sorting.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;
import java.util.Vector;

import de.norlalin.htd.android.lib.client.dao.DaoItem;
import de.norlalin.htd.android.lib.dbobj.DbObject;

public class TicketEntry extends DaoItem implements Serializable,Comparable
{
    /**
     * Defaults used when a constructor leaves a field unset. value is set only through setValue.
     */
    private String title = "";
    private String typeCode = "0";
    private String subtitle = "";
    private String parameters = "";
    private boolean active = false;
    private String extra = "";
    private String value = "";
    private int sortIndex = -1;
    
    private TicketEntry()
    {
    }
    
    /**
     * This path does not fill paramList and leaves value and sortIndex at their defaults.
     */
    public TicketEntry(DbObject dbObject)
    {
        // Convert DbObject into DaoItem
        id = dbObject.getId();
        title = dbObject.getTitle();
        position = dbObject.getPosition();
        typeCode = dbObject.getTypeCode();
        subtitle = dbObject.getSubtitle();
        parameters = dbObject.getParameters();
        extra = dbObject.getExtra();
        // active is true only for the exact, case-sensitive string "true". Null or "TRUE" give
        // false.
        active = dbObject != null && dbObject.getActive() != null && dbObject.getActive().equals("true") ? true : false;
    }
    
    public TicketEntry(String id, String title, int position, String subtitle, String parameters, boolean active, String extra)
    {
        this.id = id;
        this.title = title;
        this.position = position;
        this.subtitle = subtitle;
        // A null value is stored as "", so the split below always has a string to work on.
        this.parameters = parameters == null ? "" : parameters;
        this.active = active;
        this.extra = extra;
        
        // Builds paramList by splitting on '#'. For example, "a#b" gives [a, b], and "abc" gives
        // [abc]. An empty string leaves the list empty.
        paramList = new Vector();
        if (StringUtil.isNotEmpty(this.parameters))
        {
            // Parameterstring an '#' aufteilen
            String[] plist = this.parameters.split("#");
            if (plist.length == 1)
            {
                paramList.add(this.parameters);
            }
            else
            {
                for (int i=0; i<plist.length; i++)
                {
                    paramList.add(plist[i]);
                }
            }
        }
    }

    public String getTypeCode()
    {
        return typeCode;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean hasSubtitle()
    {
        return getSubtitle().length() > 0;
    }
    
    public String getSubtitle()
    {
        return subtitle;
    }

    /**
     * Computed fresh from parameters through StringUtil.split and independent of paramList.
     */
    public Vector getParameterList()
    {
        return StringUtil.split(parameters, "#");
    }
    public String getParameters()
    {
        // Guards against a null value set by the DbObject constructor by replacing it with "" on
        // first access.
        if (parameters == null)
        {
            parameters = "";
        }
        return parameters;
    }
    
    /**
     * Worked example with sortIndex 5: if this id is "5", the result is -1 before anything else is
     * checked. Otherwise, if the other entry's id is "5", the result is 1. Otherwise the ids are
     * compared as strings. Another kind of object is compared against "".
     */
    @Override
    public int compareTo(Object another)
    {
        int retVal = 1;

        // sortIndex holds the active kvp, so the entry of that kvp is pinned
        if (getKvp() == sortIndex)
        {
            retVal = -1;
        }
        else
        {
            String name = "";

            if (another instanceof TicketEntry)
            {
                TicketEntry entry = (TicketEntry)another;
                name = entry.getId();

                if (entry.getKvp() == sortIndex)
                {
                    retVal = 1;
                    return retVal;
                }
            }
            else if (another instanceof TicketGroup)
            {
                TicketGroup group = (TicketGroup)another;
                name = group.getName();
            }

            // String order, not numeric order, so "12" sorts before "3".
            retVal = id.compareToIgnoreCase(name);
        }

        return retVal;
    }

    /** The region number: the id as a number. */
    public int getKvp()
    {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric id. compareTo
        // calls it on both sides, so every entry that is sorted needs a numeric id.
        return Integer.parseInt(id);
    }

    public boolean isInactive()
    {
        return !active;
    }

    public void setSortIndex(int sortIndex)
    {
        this.sortIndex = sortIndex;
    }
    
    
    public String getActiveString()
    {
      return Boolean.toString(active);
    }

    public String getExtra()
    {
      return extra;
    }

    /**
     * Returns this same object typed as DaoItem, without copying.
     */
    public DaoItem asDaoItem()
    {
        return this;
    }
    
    public String getValue()
    {
        return value;
    }
    
    public void setValue(String value)
    {
        this.value = value;    
    }    
}
