/*
 * A list row that inflates its own layout and shows a line's number. Its text is the line's
 * description followed by one line per disruption title. A tap anywhere on the row hands the shown
 * DisruptionLine to the listener, if one is set.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.efa.basic.DisruptionLine;
import com.ixvatro.efa.basic.Line;

/** A row of the disruption list: the line's number, where it runs and its notices' subjects. */
public class DisruptionLineView extends LinearLayout implements View.OnClickListener
{
    /** Hears a tap on a line. */
    public interface DisruptionLineViewListener
    {
        void onDisruptionLineClicked(DisruptionLine disruptionLine);
    }

    private final TextView numberView;
    private final TextView textView;
    /**
     * Null until setDisruptionLine is called, so a tap before then passes null to the listener.
     */
    private DisruptionLine disruptionLine;
    private DisruptionLineViewListener listener;

    public DisruptionLineView(Context context)
    {
        super(context);
        // Attached to this view (true), which is why the child ids are found on this.
        LayoutInflater.from(context).inflate(R.layout.disruption_line_view, this, true);
        numberView = (TextView) findViewById(R.id.disruption_line_number);
        textView = (TextView) findViewById(R.id.disruption_line_text);
        // The whole row is the tap target.
        setOnClickListener(this);
    }

    public void setLineViewListener(DisruptionLineViewListener listener)
    {
        this.listener = listener;
    }

    public void setDisruptionLine(DisruptionLine disruptionLine)
    {
        this.disruptionLine = disruptionLine;
        Line line = disruptionLine.getLine();
        numberView.setText(line.getNumber());
        // A line with two disruptions shows three text lines: the description, then each title in
        // the order getDisruptions returns them.
        StringBuilder text = new StringBuilder(line.getDescription());
        for (DisruptionLine.Disruption d : disruptionLine.getDisruptions())
        {
            text.append('\n').append(d.getTitle());
        }
        textView.setText(text);
    }

    @Override
    public void onClick(View v)
    {
        // With no listener set, a tap is ignored.
        if (listener != null)
        {
            listener.onDisruptionLineClicked(disruptionLine);
        }
    }
}
