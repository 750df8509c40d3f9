package com.ixvatro.common.map.bar;

/** The bar of map buttons above a page; Companion4Activity shows none, so no listener hears of it. */
public class MapBarController
{
    public interface MapBarStatusListener
    {
    }
}
