/*
 * Lets the user pick a date, a time or both, and writes the result into the shared selection.
 * onStart reads the mode from the fragment arguments. onResume runs after onStart, so it can bind
 * the pickers and buttons and hide whichever picker the mode does not need. The confirm button
 * copies both pickers into the calendar field, stores its epoch milliseconds in slot 6 of
 * AppHelper's selection and opens the next fragment from PauswahlFragmentFactory. The today button
 * resets the calendar to the current moment.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.PauswahlFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.Selection;

import java.util.Calendar;

public class DateTimePickerFragment extends de.norlalin.htd.android.lib.BaseFragment implements View.OnClickListener {
    /**
     * Picker mode: 1 shows only the date, 2 shows only the time, and any other value shows both.
     * It is set in onStart before onResume uses it.
     */
    private int inputType = 3;

    //needed UI Elements
    private DatePicker datePicker = null;
    private TimePicker timePicker = null;
    private Button confirmButton = null;
    private Button todayButton = null;

    /**
     * Holds the chosen moment. It starts at the time the fragment was created, so that time's
     * seconds and milliseconds stay in the stored value.
     */
    private Calendar calendar = Calendar.getInstance();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.i("InputVfd", "onCreate()");
    }

    @Override
    protected String getScreenName() {
        return "InputVfd";
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Log.i("InputVfd", "onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);

        return inflater.inflate(R.layout.frag_datetimepicker, container, false);
    }

    /**
     * getArguments() must not be null here; otherwise reading the mode throws.
     */
    @Override
    public void onStart() {
        super.onStart();

        // the input type defaults to 3
        inputType = getArguments().getInt("keyInputVfdType", 3);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateTitle(getString(R.string.msg_GueltigAb));

        datePicker = (DatePicker) findViewByIdSafe(R.id.datepick_htd1);
        timePicker = (TimePicker) findViewByIdSafe(R.id.timepick_htd1);
        // Shows the calendar's date in the date picker; on the first resume this is the creation
        // date.
        updateDatePicker();

        confirmButton = (Button) findViewByIdSafe(R.id.dialog_button1);
        confirmButton.setOnClickListener(this);

        todayButton = (Button) findViewByIdSafe(R.id.dialog_button2);
        todayButton.setOnClickListener(this);

        // type 2 hides the date picker
        if (inputType == 2) {
            datePicker.setVisibility(View.GONE);
        } else {
            datePicker.setVisibility(View.VISIBLE);
        }

        // type 1 only asks for the date
        if (inputType == 1) {
            datePicker.requestFocus();
            timePicker.setVisibility(View.GONE);
            todayButton.setText(R.string.lbl_heute);
        }
        else {
            // In type 2 and in the default mode the time picker gets focus and shows a 24-hour
            // clock.
            timePicker.requestFocus();
            timePicker.setVisibility(View.VISIBLE);
            timePicker.setIs24HourView(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            // clear both picker's focus
            datePicker.clearFocus();
            timePicker.clearFocus();

            // Clearing focus first makes a picker commit a value still being typed into its field
            // before it is read. DatePicker months are zero-based like Calendar.MONTH, so they
            // pass through unchanged.
            calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            calendar.set(Calendar.MONTH, datePicker.getMonth());
            calendar.set(Calendar.YEAR, datePicker.getYear());

            // Hidden pickers are still read. In type 1 the time picker's current hour and minute
            // go into the value; in type 2 the date picker's date does.
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute().intValue());

            // Writes into the selection held by AppHelper, which later screens read, and then
            // opens the next step.
            Selection selection = AppHelper.getSelection();
            // store the chosen date and time in slot 6 of the selection
            selection.values[6] = calendar.getTime().getTime();
            selection.flags[6] = true;

            showFragment(PauswahlFragmentFactory.create(null, this));
        } else if (v == todayButton) {
            // Resets only the calendar and the date picker; the time picker keeps its current hour
            // and minute.
            calendar = Calendar.getInstance();
            updateDatePicker();
        }
    }

    /**
     * Pushes the calendar's year, month and day into the date picker.
     */
    private void updateDatePicker() {
        datePicker.updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }
}
