package de.rendavia.mticket.view.indicator;

import android.content.Context;
import android.widget.TextView;

import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.model.ticket.PeriodElement;

import java.util.Date;

/**
 * The current period of a ticket: the beginning of the next period in the element's date format
 * (a java.util.Formatter pattern, e.g. "%td.%<tm.").
 */
public class PeriodView extends TextView {

    public PeriodView(Context context, PeriodElement element, long periodBegin) {
        super(context);
        String format = element.getText() != null ? element.getText() : "%td.%<tm.%<tY";
        setText(FormatUtils.format(format, new Date(periodBegin)));
    }
}
