/*
 * Click handler for a date-time dialog's confirm button. It reads the date and time pickers inside
 * the given ChoiceDialog, merges their values into one Calendar, and passes the dialog and the
 * Calendar to the DateTimeListener.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;

/**********************************************************************************************************************/

final class DateTimeConfirmListener implements View.OnClickListener
{
   final ChoiceDialog  dialog;
   final DateTimeListener listener;

   DateTimeConfirmListener(ChoiceDialog dialog, DateTimeListener listener)
   {
      this.dialog = dialog;
      this.listener = listener;
   }

   public void onClick(View view)
   {
      DatePicker datePicker = (DatePicker) this.dialog.findViewById(R.id.datepick_htd1);
      TimePicker timePicker = (TimePicker) this.dialog.findViewById(R.id.timepick_htd1);

      // Clearing focus makes each picker commit any value still being typed into its text field,
      // so the reads below see that value.
      datePicker.clearFocus();
      timePicker.clearFocus();

      // The Calendar starts from the current moment, so seconds and milliseconds keep their
      // current values instead of zero. Calendar recomputes only on the next read, so setting day
      // 31 before the month does not roll the date over early.
      Calendar date = Calendar.getInstance();

      date.set(Calendar.DAY_OF_MONTH,  datePicker.getDayOfMonth());
      date.set(Calendar.MONTH,         datePicker.getMonth());
      date.set(Calendar.YEAR,          datePicker.getYear());
      date.set(Calendar.HOUR_OF_DAY,   timePicker.getCurrentHour().intValue());
      date.set(Calendar.MINUTE,        timePicker.getCurrentMinute().intValue());

      this.listener.onDateTimeSelected(this.dialog, date);
   }
}

/**********************************************************************************************************************/
