package com.ixvatro.AVVCompanion;

import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaLib;

/** The AVV's link to the EOS ticket shop (AVVSidebarActivity names it in RendaViaLib). */
public class AVVEOSUptradeLib extends RendaViaLib
{
}
