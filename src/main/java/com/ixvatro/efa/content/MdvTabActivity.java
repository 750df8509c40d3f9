package com.ixvatro.efa.content;

/** Types shared by the tabbed pages. */
public final class MdvTabActivity
{
    private MdvTabActivity()
    {
    }

    /** Told which command of a choice dialog the user picked, or that it was cancelled. */
    public interface DialogResponseListener
    {
        void onItemSelected(String command);

        void onCancel();
    }
}
