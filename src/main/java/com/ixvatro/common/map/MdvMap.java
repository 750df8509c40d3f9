package com.ixvatro.common.map;

/** The map view of the companion layer; its type is chosen in AppConfig.MdvMapType. */
public class MdvMap
{
    public static final int TYPE_OSMDROID = 1;
}
