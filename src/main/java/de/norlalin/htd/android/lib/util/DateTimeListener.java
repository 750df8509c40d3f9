package de.norlalin.htd.android.lib.util;

import android.app.Dialog;

import java.util.Calendar;

/**********************************************************************************************************************/

public interface DateTimeListener
{
   /******************************************************************************************************************/
   
   public void onDateTimeSelected(Dialog dialog, Calendar date);
}
