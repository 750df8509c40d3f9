/*
 * A BaseClock with a solid oval background in the given colour, whose calendar is set from the
 * server calendar at construction.
 */
package de.rendavia.mticket.view.clock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import de.rendavia.mticket.common.AppSyncHelper;

import java.util.Calendar;

public final class ClockBackground extends BaseClock
{
	private Calendar clockCalendar = null;
	private Drawable backgroundDrawable = null;

	/**
	 * Constructor.
	 *
	 * @param context
	 *            Application context
	 */
	public ClockBackground(final Context context, int backgroundColor) {
		super(context);

		// Field initialisers run before this body, so clockCalendar is null here and the branch
		// always runs.
		if (clockCalendar == null) {
			clockCalendar = AppSyncHelper.getServerCalendar(getContext());
			setCalendar(clockCalendar);
		}

		// apply the background
		final ShapeDrawable backgroundDrawable = new ShapeDrawable(new OvalShape());
		// The oval stretches to the view bounds, so it is a circle only when the view is square.
		backgroundDrawable.getPaint().setColor(backgroundColor);
		this.backgroundDrawable = backgroundDrawable;
		this.setBackgroundDrawable(this.backgroundDrawable);
	}
}
