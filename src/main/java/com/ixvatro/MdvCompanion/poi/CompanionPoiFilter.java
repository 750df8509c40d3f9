/*
 * Collects POI items and builds a colon-terminated string from the enabled ones, using either each
 * item's draw class or its draw hierarchy depending on the mode fixed at construction.
 */
package com.ixvatro.MdvCompanion.poi;

import java.util.ArrayList;

public class CompanionPoiFilter
{
    ArrayList<CompanionPoiItem> poiItems      = new ArrayList<CompanionPoiItem>( );
    boolean                     isUsingPoiHierarchy = false;

    public CompanionPoiFilter( boolean isUsingPoiHierarchy )
    {
        this.isUsingPoiHierarchy = isUsingPoiHierarchy;
    }

    public boolean isUsingPoiHierarchy( )
    {
        return isUsingPoiHierarchy;
    }

    public String getEnabledPois( )
    {
        StringBuilder sb = new StringBuilder( );

        for ( CompanionPoiItem poiItem : poiItems )
        {
            if ( poiItem.isEnabled )
            {
                // For enabled items "a" and "b", the result is "a:b:" with a trailing colon; an
                // empty or fully disabled list gives "".
                sb.append( isUsingPoiHierarchy ? poiItem.drawHierarchy : poiItem.drawClass );
                sb.append( ":" );
            }
        }
        return sb.toString( );
    }

    public ArrayList<CompanionPoiItem> getPoiItems()
    {
        // Returns the internal list itself, so changes made to the items elsewhere show up in
        // later getEnabledPois calls.
        return poiItems;
    }

    public void add( CompanionPoiItem poiItem )
    {
        poiItems.add( poiItem );
    }
}
