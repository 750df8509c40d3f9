/*
 * Click handler for a reset button that moves the dialog's date and time pickers back to the
 * current date and time without notifying any listener.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;

/**********************************************************************************************************************/

final class DateTimeResetListener implements View.OnClickListener
{
   final ChoiceDialog dialog;

   DateTimeResetListener(ChoiceDialog dialog)
   {
      this.dialog = dialog;
   }

   public void onClick(View view)
   {
      DatePicker datePicker = (DatePicker) this.dialog.findViewById(R.id.datepick_htd1);
      TimePicker timePicker = (TimePicker) this.dialog.findViewById(R.id.timepick_htd1);

      datePicker.clearFocus();
      timePicker.clearFocus();

      Calendar date = Calendar.getInstance();

      // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
      datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
      timePicker.setCurrentHour  ( date.get(Calendar.HOUR_OF_DAY  )          );
      timePicker.setCurrentMinute( date.get(Calendar.MINUTE       )          );
   }
}
