package com.ixvatro.MdvCompanion;

import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;

/** The companion layer's ticket customizer: it keeps the planner's ticket names. */
public class CompanionTicketCustomizer extends TicketingCustomizer
{
}
