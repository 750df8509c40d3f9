package de.rendavia.mticket.view.dateslider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.observer.ObservableModel;
import de.rentero.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The days a ticket may start on, to pick one: "Sofort" (from the purchase on) when the settings
 * ask for it ("immediate": true), then one item per day from today (or the lower bound) for
 * "days" days (default 30), up to the upper bound. The first item is chosen at first.
 */
public final class DateSlider implements ObservableModel {

    /** The unit of the item that starts the ticket at once. */
    public static final String UNIT_NOW = "Sofort";
    /** The unit of the other items, one per day. */
    public static final String UNIT_DAY = "Tag";

    /** Hears of the date of an item the user picked. */
    public interface ValueListener {
        void setCalendar(Calendar calendar);
    }

    /** Hears which item the user picked, and its date. */
    public interface SelectionListener extends ModelListener, ValueListener {
    }

    private final JsonObject settings;
    private final List<Calendar> dates = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private int selected = -1;
    private Date minDate;
    private Date maxDate;
    private boolean built;
    private DateSliderAdapter adapter;
    private ValueListener valueListener;
    private SelectionListener selectionListener;

    private DateSlider(JsonObject settings) {
        this.settings = settings == null ? new JsonObject() : settings;
    }

    public static DateSlider create() {
        return new DateSlider(null);
    }

    public static DateSlider create(JsonObject settings, Context context) {
        return new DateSlider(settings);
    }

    public void setAdapter(DateSliderAdapter adapter) {
        this.adapter = adapter;
    }

    public void setValueListener(ValueListener listener) {
        valueListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setMinDate(Date date) {
        minDate = date;
        built = false;
    }

    public void setMaxDate(Date date) {
        maxDate = date;
        built = false;
    }

    private boolean isSet(String name) {
        JsonElement value = settings.get(name);
        return value != null && value.getAsBoolean();
    }

    /** Makes the items for today's date and the bounds, and chooses the first. */
    public void build() {
        dates.clear();
        labels.clear();
        Calendar now = Calendar.getInstance();
        if (isSet("immediate") && (minDate == null || !minDate.after(now.getTime()))) {
            dates.add(now);
            labels.add(UNIT_NOW);
        }
        Calendar day = Calendar.getInstance();
        if (minDate != null && minDate.after(day.getTime())) {
            day.setTime(minDate);
        }
        midnight(day);
        JsonElement days = settings.get("days");
        for (int i = days == null ? 30 : days.getAsInt(); i > 0; i--) {
            if (maxDate != null && day.getTime().after(maxDate)) {
                break;
            }
            dates.add((Calendar) day.clone());
            labels.add(formatDate(null, day.getTime()));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        selected = dates.isEmpty() ? -1 : 0;
        built = true;
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(labels);
        }
    }

    private static Calendar midnight(Calendar day) {
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private void ensureBuilt() {
        if (!built) {
            build();
        }
    }

    /** A list of the items to pick one from; null when there is none. */
    public Dialog createDialog(Context context) {
        ensureBuilt();
        if (dates.isEmpty()) {
            return null;
        }
        DateSliderAdapter items = adapter != null ? adapter : new DateSliderAdapter(context);
        if (items != adapter) {
            items.addAll(labels);
        }
        return new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectPosition(which)) {
                            Calendar date = getSelectedDate();
                            if (valueListener != null) {
                                valueListener.setCalendar(date);
                            }
                            if (selectionListener != null) {
                                selectionListener.setCalendar(date);
                                selectionListener.onItemSelected(which);
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }

    /** A date as the slider shows it: "05.03.2024", with the time when it is not midnight. */
    public String formatDate(Context context, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String pattern = cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0
                ? "dd.MM.yyyy" : "dd.MM.yyyy HH:mm:ss";
        return new SimpleDateFormat(pattern, Locale.GERMAN).format(date);
    }

    /** Chooses the item of the calendar's day, unless the chosen item has the calendar's time. */
    public void setCalendar(Calendar calendar) {
        ensureBuilt();
        if (calendar == null || (selected >= 0 && dates.get(selected).getTimeInMillis() == calendar.getTimeInMillis())) {
            return;
        }
        for (int i = 0; i < dates.size(); i++) {
            if (!UNIT_NOW.equals(labels.get(i)) && sameDay(dates.get(i), calendar)) {
                selected = i;
                return;
            }
        }
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public Calendar getSelectedDate() {
        ensureBuilt();
        return selected < 0 ? null : (Calendar) dates.get(selected).clone();
    }

    /** Whether there is a day to pick. */
    public boolean isValid() {
        ensureBuilt();
        return !dates.isEmpty();
    }

    public boolean selectPosition(int position) {
        ensureBuilt();
        if (position < 0 || position >= dates.size()) {
            return false;
        }
        selected = position;
        return true;
    }

    /** The label of the chosen item ("Sofort" or the date). */
    public String getSelectedValue() {
        ensureBuilt();
        return selected < 0 ? null : labels.get(selected);
    }

    public int getItemCount() {
        ensureBuilt();
        return dates.size();
    }

    /** UNIT_NOW or UNIT_DAY; null when nothing is chosen. */
    public String getSelectedUnit() {
        String value = getSelectedValue();
        return value == null ? null : UNIT_NOW.equals(value) ? UNIT_NOW : UNIT_DAY;
    }

    /** The chosen day, counted from today. */
    public int getSelectedDay() {
        Calendar date = getSelectedDate();
        long today = midnight(Calendar.getInstance()).getTimeInMillis();
        return date == null ? 0 : (int) Math.round((midnight(date).getTimeInMillis() - today) / 86400000.0);
    }

    /** The hour the chosen item starts at (0 for a day). */
    public int getSelectedTime() {
        Calendar date = getSelectedDate();
        return date == null ? 0 : date.get(Calendar.HOUR_OF_DAY);
    }
}
