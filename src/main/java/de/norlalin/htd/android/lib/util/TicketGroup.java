/*
 * Named group of TicketEntry items that can be sorted together with entries. Groups and entries
 * are compared by name or id, ignoring case. An entry whose kvp equals sortIndex sorts ahead of
 * the group.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;
import java.util.Vector;

public class TicketGroup implements Serializable,Comparable
{
    private String name = "";
    private int sortIndex = -1;
    /**
     * getItems returns this live Vector, so callers can add items directly.
     */
    private Vector items;
    
    public TicketGroup()
    {
        items = new Vector();
    }

    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void addItem(TicketEntry item)
    {
        items.add(item);
    }
    
    public Vector getItems()
    {
        return items;
    }

    @Override
    public int compareTo(Object another)
    {
        // Worked example with sortIndex 5: an entry with id "5" gives 1, so the group goes after
        // it. Any other entry is compared by its id. The group itself is never pinned.
        int retVal = 1;
        String name = "";

        if (another instanceof TicketEntry)
        {
            TicketEntry entry = (TicketEntry)another;

            // sortIndex holds the active kvp, so the entry of that kvp is pinned
            if (entry.getKvp() == sortIndex)
            {
                retVal = 1;
                return retVal;
            }

            name = entry.getId();
        }
        else if (another instanceof TicketGroup)
        {
            TicketGroup group = (TicketGroup)another;
            name = group.getName();
        }

        // An object that is neither a TicketEntry nor a TicketGroup is compared against "".
        retVal = this.name.compareToIgnoreCase(name);

        return retVal;
    }

    /**
     * Should hold the same kvp as the entries' sortIndex, so that comparisons in both directions
     * agree on the pinned entry.
     */
    public void setSortIndex(int sortIndex)
    {
        this.sortIndex = sortIndex;
    }
}
