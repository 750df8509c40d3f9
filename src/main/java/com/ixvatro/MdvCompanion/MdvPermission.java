package com.ixvatro.MdvCompanion;

/** A permission a client asks for besides the companion layer's own. */
public class MdvPermission
{
}
