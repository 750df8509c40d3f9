package de.norlalin.htd.android.lib.util;

import android.app.Dialog;

/**********************************************************************************************************************/

public interface DialogResultListener
{
   /******************************************************************************************************************/
   
   public void onDialogResult(Dialog dialog, int index, int value, String text);
}
