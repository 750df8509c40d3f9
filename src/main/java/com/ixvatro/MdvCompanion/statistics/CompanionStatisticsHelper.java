package com.ixvatro.MdvCompanion.statistics;

/** Usage statistics a client collects. */
public class CompanionStatisticsHelper
{
}
