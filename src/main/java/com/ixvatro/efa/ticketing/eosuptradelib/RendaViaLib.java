package com.ixvatro.efa.ticketing.eosuptradelib;

/**
 * The link from the companion layer to the EOS ticket shop. A client names its own subclass in
 * RENDAVIA_DERIVED_CLASS.
 */
public class RendaViaLib
{
    public static String RENDAVIA_DERIVED_CLASS = RendaViaLib.class.getName();
}
