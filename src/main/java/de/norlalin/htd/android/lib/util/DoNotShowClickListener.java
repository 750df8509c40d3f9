/*
 * Dialog button handler that first checks the ChoiceDialog's check box. When the box is not
 * ticked, it stores DO_NOT_SHOW_VBA_SOFORT as true in the private "HTD" preferences; it then
 * dismisses the dialog in both cases.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**********************************************************************************************************************/

final class DoNotShowClickListener implements DialogInterface.OnClickListener
{
   final Context context;

   DoNotShowClickListener(Context context)
   {
      this.context = context;
   }

   public void onClick(DialogInterface dialogInterface, int whichButtonId)
   {
      // The cast requires this listener to be attached only to a ChoiceDialog; any other dialog
      // throws ClassCastException.
      ChoiceDialog dialog = (ChoiceDialog) dialogInterface;

      if (!dialog.isChecked())
      {
         SharedPreferences.Editor editor = this.context.getSharedPreferences("HTD", Context.MODE_PRIVATE).edit();

         editor.putBoolean("DO_NOT_SHOW_VBA_SOFORT", true);
         editor.commit();
      }

      dialogInterface.dismiss();
   }
}

/**********************************************************************************************************************/
