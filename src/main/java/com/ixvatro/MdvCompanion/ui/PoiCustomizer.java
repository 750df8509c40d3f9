package com.ixvatro.MdvCompanion.ui;

/** A client's changes to how points of interest are shown. */
public class PoiCustomizer
{
}
