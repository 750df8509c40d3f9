package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/** A trip the user keeps among the favourites. */
public class FavoriteConnection extends Connection
{
    public FavoriteConnection(Odv origin, Odv destination)
    {
        super(origin, destination);
    }
}
