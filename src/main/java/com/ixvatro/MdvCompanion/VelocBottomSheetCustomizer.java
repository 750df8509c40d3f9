package com.ixvatro.MdvCompanion;

/** A client's changes to the Veloc sheet of the map. */
public class VelocBottomSheetCustomizer
{
}
