/*
 * A selectable POI entry holding a draw class or a draw hierarchy, an icon and label resource, and
 * an enabled flag that the list adapter toggles and the filter reads.
 */
package com.ixvatro.MdvCompanion.poi;

public class CompanionPoiItem
{
    /**
     * The fields are package-private because CompanionPoiFilter and PoiListAdapter read them
     * directly.
     */
    String  drawClass;
    String  drawHierarchy;
    int     iconId     = -1;
    int     labelId    = -1;
    boolean isEnabled  = true;

    private CompanionPoiItem()
    {

    }

    private CompanionPoiItem( String drawClass, String drawHierarchy, int iconId, int labelId, boolean isEnabled )
    {
        this.drawClass    = drawClass;
        this.drawHierarchy = drawHierarchy;
        this.iconId       = iconId;   // maybe -1, if no icon available
        this.isEnabled    = isEnabled;
        this.labelId      = labelId;
    }

    /**
     * Sets only drawClass and leaves drawHierarchy null, so this item suits a filter that is not
     * using the hierarchy.
     */
    public static CompanionPoiItem CreatePoiFilterWithDrawClass( String poiClass, int iconId, int labelId, boolean isEnabled )
    {
        return new CompanionPoiItem( poiClass, null, iconId, labelId, isEnabled );
    }

    /**
     * Sets only drawHierarchy and leaves drawClass null, so this item suits a filter that is using
     * the hierarchy.
     */
    public static CompanionPoiItem CreatePoiFilterWithDrawHierarchy( String poiHiearchy, int iconId, int labelId, boolean isEnabled )
    {
        return new CompanionPoiItem( null, poiHiearchy, iconId, labelId, isEnabled );
    }

    public boolean isEnabled( )
    {
        return this.isEnabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.isEnabled = enabled;
    }
}
