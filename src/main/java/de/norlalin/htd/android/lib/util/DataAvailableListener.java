package de.norlalin.htd.android.lib.util;

/**********************************************************************************************************************/

public interface DataAvailableListener
{
   /******************************************************************************************************************/
   
   public void onDataAvailable(String processName);
}
