package com.ixvatro.MdvCompanion;

/** Colours a client gives the companion screens. */
public class ColorCustomizer
{
}
