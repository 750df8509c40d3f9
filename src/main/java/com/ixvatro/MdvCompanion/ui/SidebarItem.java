package com.ixvatro.MdvCompanion.ui;

/** An entry of the sidebar, labelled by its I18n key. */
public abstract class SidebarItem
{
    private final String labelKey;

    protected SidebarItem(String labelKey)
    {
        this.labelKey = labelKey;
    }

    public String getLabelKey()
    {
        return labelKey;
    }
}
