package com.ixvatro.common.map.bar;

/** The bar of map buttons shown above a page; the host tells a page's listener about it. */
public class MapBarController
{
    public interface MapBarStatusListener
    {
    }
}
