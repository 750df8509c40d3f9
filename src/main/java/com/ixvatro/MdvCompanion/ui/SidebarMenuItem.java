package com.ixvatro.MdvCompanion.ui;

import android.graphics.Bitmap;

import com.ixvatro.MdvCompanion.fragments.MdvFragment;

/**
 * A sidebar entry with an icon (a drawable id or a bitmap) that opens its page; one without a
 * page is handled by the activity's onSidebarItemSelected.
 */
public class SidebarMenuItem extends SidebarItem
{
    private final int iconId;
    private final Bitmap iconBitmap;
    private final MdvFragment fragment;

    public SidebarMenuItem(String labelKey, int iconId, MdvFragment fragment)
    {
        super(labelKey);
        this.iconId = iconId;
        this.iconBitmap = null;
        this.fragment = fragment;
    }

    public SidebarMenuItem(String labelKey, Bitmap iconBitmap, MdvFragment fragment)
    {
        super(labelKey);
        this.iconId = 0;
        this.iconBitmap = iconBitmap;
        this.fragment = fragment;
    }

    public int getIconId()
    {
        return iconId;
    }

    public Bitmap getIconBitmap()
    {
        return iconBitmap;
    }

    public MdvFragment getFragment()
    {
        return fragment;
    }
}
