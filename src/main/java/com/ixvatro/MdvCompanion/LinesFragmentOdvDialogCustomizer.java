package com.ixvatro.MdvCompanion;

/** A client's changes to the stop dialog of the lines page. */
public class LinesFragmentOdvDialogCustomizer
{
}
