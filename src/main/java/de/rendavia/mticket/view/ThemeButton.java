package de.rendavia.mticket.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button of the shop's screens, in the colours of the backend's theme.
 */
public class ThemeButton extends AppCompatButton {

    public ThemeButton(Context context) {
        super(context);
    }

    public ThemeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
