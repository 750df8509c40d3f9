package de.norlalin.htd.android.lib.util;

import android.app.Dialog;

/**********************************************************************************************************************/

public interface DataAvailableListener
{
   /******************************************************************************************************************/
   
   public void onDataAvailable(Dialog dialog, int index, int value, String text);
}
