/*
 * List item handler for a ChoiceDialog. It reports the tapped row to the dialog's result listener,
 * passing the position as both index and value and the matching string as text.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;
import android.widget.AdapterView;

/**********************************************************************************************************************/

final class StringItemClickListener implements AdapterView.OnItemClickListener
{
   final ChoiceDialog dialog;
   final String[]     values;

   StringItemClickListener(ChoiceDialog dialog, String[] values)
   {
      this.dialog = dialog;
      this.values = values;
   }

   public void onItemClick(AdapterView parent, View view, int position, long id)
   {
      // values needs an entry for every adapter row; a shorter array throws
      // ArrayIndexOutOfBoundsException on a tap past its end.
      this.dialog.listener.onDialogResult(this.dialog, position, position, this.values[position]);
   }
}
