/*
 * Draws an analog clock whose hands follow the time from AppSyncHelper.getServerCalendar rather
 * than reading the device clock directly. Attaching to a window or gaining window focus starts a
 * task that runs once a second. The task reads that calendar, stores the hand positions in the
 * volatile fields, and posts a content description and an invalidate to the main thread. Detaching
 * or losing focus stops the task. onDraw rotates each hand drawable about the view centre by those
 * stored values, and scales the whole drawing down when the view is smaller than the dial.
 */
package de.rendavia.mticket.view.clock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import de.rendavia.mticket.common.AppSyncHelper;
import de.rentero.mobile.android.R;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This widget displays an analog clock with hands for hours, minutes and seconds.
 */
@RemoteViews.RemoteView
public class BaseClock extends View {
	@SuppressWarnings("unused")
	private static final String TAG = BaseClock.class.getSimpleName();

	/**
	 * Set by the constructor and setCalendar; the tick task fetches its own calendar on every tick
	 * instead of reading this field.
	 */
	private Calendar calendar;

	private Drawable dial;

	/**
	 * Intrinsic dial size, cached once; onMeasure uses it as the preferred size.
	 */
	private int dialWidth;
	private int dialHeight;

	private Drawable hourHand;
	private Drawable minuteHand;
	private Drawable secondHand;

	/**
	 * Volatile because the executor thread writes these and onDraw reads them on the main thread.
	 * Ranges: hours 0 to under 12, minutes and seconds 0 to under 60.
	 */
	private volatile float hours;
	private volatile float minutes;
	private volatile float seconds;

	/**
	 * Bound to the main looper so that posted view calls run on the UI thread, even though ticks
	 * come from executor threads.
	 */
	private Handler handler;
	private ScheduledExecutorService executor;
	/**
	 * Non-null exactly while a tick task is scheduled; startTicking tests it to avoid a second
	 * task and stopTicking clears it.
	 */
	private ScheduledFuture<?> tickFuture;

	/**
	 * Kept as one instance so stopTicking can drop pending posts of it with removeCallbacks.
	 */
	private Runnable invalidateTask;

	/**
	 * Constructor.
	 *
	 * @param context
	 *            Application context
	 */
	public BaseClock(final Context context) {
		this(context, null);
	}

	/**
	 * Constructor.
	 *
	 * @param context
	 *            Application context
	 * @param attrs
	 *            Attributes
	 */
	public BaseClock(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor.
	 *
	 * @param context
	 *            Application context
	 * @param attrs
	 *            Attributes
	 * @param defStyle
	 *            Style
	 */
	public BaseClock(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		Resources res = getContext().getResources();

		dial = res.getDrawable(R.drawable.rentero_clock_dial);
		hourHand = res.getDrawable(R.drawable.rentero_clock_hand_hour);
		minuteHand = res.getDrawable(R.drawable.rentero_clock_hand_minute);
		secondHand = res.getDrawable(R.drawable.rentero_clock_hand_second);

		calendar = AppSyncHelper.getServerCalendar(getContext());

		dialWidth = dial.getIntrinsicWidth();
		dialHeight = dial.getIntrinsicHeight();

		handler = new Handler(Looper.getMainLooper());

		invalidateTask = new Runnable() {
			public void run() {
				invalidate();
			}
		};
	}

	/**
	 * Does nothing while a task is already scheduled. A new executor is created each time because
	 * stopTicking shuts the previous one down, and a shut-down executor rejects new tasks.
	 */
	private void startTicking() {
		if (tickFuture == null) {
			executor = Executors.newScheduledThreadPool(2);

			tickFuture = executor.scheduleAtFixedRate(new Runnable() {
				public void run() {
					Calendar calendar = AppSyncHelper.getServerCalendar(getContext());

					// Calendar.HOUR is the 12-hour field (0 to 11), which matches the hours / 12
					// rotation in onDraw.
					int hour = calendar.get(Calendar.HOUR);
					int minute = calendar.get(Calendar.MINUTE);
					int second = calendar.get(Calendar.SECOND);

					seconds = second;

					float _minutes = minute + second / 60.0f;
					// The minute hand moves only on the first tick of a minute or when its stored
					// whole minute is stale. Example: the first tick at 10:15:30 stores 15.5. At
					// 10:15:31, (int) 15.5 == 15, so it is kept. At 10:16:00, second is 0, so it
					// becomes 16.0.
					if ((second == 0) || ((int) minutes != minute)) {
						// minutes only advance on a full minute or when not yet set
						minutes = _minutes;
					}
					// Built from the stored minutes, so the hour hand steps together with the
					// minute hand; hour 3 with minutes 30.0 gives 3.5.
					hours = hour + minutes / 60.0f;

					// The description shows the time of day only, in 24-hour form. It is posted
					// because setContentDescription must run on the UI thread.
					final String description = DateUtils.formatDateTime(getContext(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
					handler.post(new Runnable() {
						public void run() {
							setContentDescription(description);
						}
					});

					handler.post(invalidateTask);
				}
			}, 0, 1000, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * cancel(false) lets a tick that is already running finish. Shutting down the executor lets
	 * its threads end once that tick completes.
	 */
	private void stopTicking() {
		handler.removeCallbacks(invalidateTask);

		if (tickFuture != null) {
			tickFuture.cancel(false);
			tickFuture = null;
			executor.shutdown();
		}
	}

	/**
	 * Sets the calendar of the clock.
	 *
	 * @param cal
	 *            calendar object
	 */
	public final void setCalendar(final Calendar cal) {
		this.calendar = cal;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopTicking();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startTicking();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		// Ticking follows window focus as well as attachment, so the hands freeze while the window
		// is unfocused.
		super.onWindowFocusChanged(hasFocus);

		if (!hasFocus) {
			stopTicking();
		} else {
			startTicking();
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// A scale below 1 is used only when the parent imposes a size smaller than the dial.
		// Example: for a 200x200 dial with 150 wide AT_MOST and 300 high EXACTLY, widthScale is
		// 0.75 and heightScale is 1, so the min is 0.75 and the wish is 150x150 before
		// resolveSize.
		float widthScale = widthMode == MeasureSpec.UNSPECIFIED || widthSize >= dialWidth ? 1.0f : (float)widthSize / (float)dialWidth;
		float heightScale = heightMode == MeasureSpec.UNSPECIFIED || heightSize >= dialHeight ? 1.0f : (float)heightSize / (float)dialHeight;

		float scale = Math.min(widthScale, heightScale);

		setMeasuredDimension(
				resolveSize((int)(dialWidth * scale), widthMeasureSpec),
				resolveSize((int)(dialHeight * scale), heightMeasureSpec));
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		int availableWidth = getRight() - getLeft();
		int availableHeight = getBottom() - getTop();

		int x = availableWidth / 2;
		int y = availableHeight / 2;

		Drawable dial = this.dial;
		int w = dial.getIntrinsicWidth();
		int h = dial.getIntrinsicHeight();
		boolean scaled = false;
		// Scales about the centre by the tighter ratio; a 100x150 view with a 200x200 dial gives
		// min(0.5, 0.75) = 0.5. The save here is paired with the final restore.
		if (availableWidth < w || availableHeight < h) {
			scaled = true;
			float scale = Math.min((float)availableWidth / (float)w,
					(float)availableHeight / (float)h);
			canvas.save();
			canvas.scale(scale, scale, x, y);
		}
		// Centres the drawable at its intrinsic size; integer halving drops a pixel for odd sizes.
		dial.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		dial.draw(canvas);

		canvas.save();
		// 12 hours map to 360 degrees; hours 3.5 rotate by 105 degrees.
		canvas.rotate(hours / 12.0f * 360.0f, x, y);
		Drawable hourHand = this.hourHand;
		w = hourHand.getIntrinsicWidth();
		h = hourHand.getIntrinsicHeight();
		hourHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		hourHand.draw(canvas);
		canvas.restore();

		canvas.save();

		canvas.rotate(minutes / 60.0f * 360.0f, x, y);
		Drawable minuteHand = this.minuteHand;
		w = minuteHand.getIntrinsicWidth();
		h = minuteHand.getIntrinsicHeight();
		minuteHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		minuteHand.draw(canvas);
		canvas.restore();

		canvas.save();

		canvas.rotate(seconds / 60.0f * 360.0f, x, y);
		Drawable secondHand = this.secondHand;
		w = secondHand.getIntrinsicWidth();
		h = secondHand.getIntrinsicHeight();
		secondHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		secondHand.draw(canvas);
		canvas.restore();

		// Matches the conditional save made before scaling, so the canvas stack stays balanced.
		if (scaled) {
			canvas.restore();
		}
	}
}
