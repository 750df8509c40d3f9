package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/** A place the user keeps among the favourites. */
public class FavoriteOdv extends Odv
{
    public FavoriteOdv(String type, String id, String name)
    {
        super(type, id, name);
    }
}
