/*
 * List item handler for a ChoiceDialog. It reports the tapped row to the dialog's result listener
 * with its position, the int stored in values at that position, and no text.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;
import android.widget.AdapterView;

/**********************************************************************************************************************/

final class IntItemClickListener implements AdapterView.OnItemClickListener
{
   final ChoiceDialog dialog;
   final int[]        values;

   IntItemClickListener(ChoiceDialog dialog, int[] values)
   {
      this.dialog = dialog;
      this.values = values;
   }

   public void onItemClick(AdapterView parent, View view, int position, long id)
   {
      // values must hold an entry for every adapter row, or a tap past its end throws
      // ArrayIndexOutOfBoundsException.
      this.dialog.listener.onDialogResult(this.dialog, position, this.values[position], null);
   }
}
