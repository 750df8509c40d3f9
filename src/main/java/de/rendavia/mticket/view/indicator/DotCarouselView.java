/*
 * Shows a row of dots as a bitmap and highlights one dot at a time, stepping through them on a
 * Timer at the spec's interval. Each tick hops to the UI thread, redraws the whole bitmap from the
 * spec, and then advances currentDot with wrap-around, forwards or in reverse. The timer is
 * cancelled on detach.
 */
package de.rendavia.mticket.view.indicator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import de.rendavia.mticket.common.ColorParser;
import de.rendavia.mticket.model.ticket.DotSequenceSpec;

import java.util.Timer;
import java.util.TimerTask;

public final class DotCarouselView extends ImageView {
	private Timer timer;
	/**
	 * One-based index of the highlighted dot, always between 1 and spec.getCount().
	 */
	int currentDot = 1;

	public DotCarouselView(final Context context, final DotSequenceSpec spec, final int height) {
		super(context);

		if(spec.isReverse()) {
			currentDot = spec.getCount();
		}

		if(timer != null) {
			timer.cancel();
			timer.purge();
		}

		timer = new Timer();
		TimerTask tickTask = new TimerTask() {
			@Override
			public final void run() {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						int h = ColorParser.dpToPx(height, getContext());
						int cellWidth = ColorParser.dpToPx(spec.getCellWidth(), getContext());
						int inactiveSize = ColorParser.dpToPx(spec.getInactiveSize(), getContext());
						int activeSize = ColorParser.dpToPx(spec.getActiveSize(), getContext());

						// Holds count + 1 cells, so the last cell stays empty. Example: count 3
						// with cellWidth 20 px gives an 80 px wide bitmap with dot centres at 10,
						// 30 and 50.
						Bitmap bitmap = Bitmap.createBitmap((spec.getCount()+1) * cellWidth, h, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);

						Paint paint = new Paint();
						for (int i = 1; i <= spec.getCount(); i++) {
							if (i == currentDot) {
								paint.setColor(ColorParser.parseColor(spec.getActiveColor()));
								paint.setAntiAlias(true);
								canvas.drawCircle(Math.round(cellWidth*(i-0.5)), h/2, activeSize/2, paint);
							} else {
								paint.setColor(ColorParser.parseColor(spec.getInactiveColor()));
								paint.setAntiAlias(true);
								canvas.drawCircle(Math.round(cellWidth*(i-0.5)), h/2, inactiveSize/2, paint);
							}
						}

						setImageBitmap(bitmap);
						// Advancing after drawing makes the first tick show the starting dot. In
						// reverse with count 3, the sequence is 3, 2, 1, 3.
						if (spec.isReverse()) {
							if (currentDot > 1) {
								currentDot -= 1;
							} else {
								currentDot = spec.getCount();
							}
						} else {
							if (spec.getCount() > currentDot) {
								currentDot += 1;
							} else {
								currentDot = 1;
							}
						}
					}
				});
			}
		};

		// The interval is converted to milliseconds, so 0.5 s becomes 500. Timer.schedule throws
		// when the period is zero or negative.
		timer.schedule(tickTask, 0, Math.round(spec.getIntervalSeconds()*1000));
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Stops further ticks; a runnable already posted to the UI thread may still run once.
		if(timer != null) {
			timer.cancel();
			timer.purge();
		}
	}

}
