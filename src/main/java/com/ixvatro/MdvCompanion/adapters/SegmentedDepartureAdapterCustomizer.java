package com.ixvatro.MdvCompanion.adapters;

/** A client's changes to the departure list. */
public class SegmentedDepartureAdapterCustomizer
{
}
