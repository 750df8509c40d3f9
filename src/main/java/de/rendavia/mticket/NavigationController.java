package de.rendavia.mticket;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;

import de.rentero.mobile.android.R;

/**
 * The navigation bar of RenteroActivity as the screens set it up: title and back arrow in the
 * action bar, a progress bar below it and one action button at the bottom. While locked (a
 * purchase runs), the back key does nothing.
 */
public class NavigationController {

    private final RenteroActivity activity;
    private boolean locked;

    NavigationController(RenteroActivity activity) {
        this.activity = activity;
    }

    private Button actionButton() {
        return (Button) activity.findViewById(R.id.rentero_action_button);
    }

    /** Clears title, back arrow, progress and action button. */
    public void reset() {
        setTitle("");
        setBackEnabled(false);
        setLoading(false);
        hideActions();
    }

    public void setTitle(int titleId) {
        setTitle(activity.getString(titleId));
    }

    public void setTitle(CharSequence title) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
        activity.setTitle(title);
    }

    public void setBackEnabled(boolean enabled) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setLoading(boolean loading) {
        activity.findViewById(R.id.rentero_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setActionButton(String text, View.OnClickListener listener) {
        Button button = actionButton();
        button.setText(text);
        button.setOnClickListener(listener);
        button.setEnabled(true);
        button.setVisibility(View.VISIBLE);
    }

    public void setActionEnabled(boolean enabled) {
        actionButton().setEnabled(enabled);
    }

    public void hideActions() {
        actionButton().setVisibility(View.GONE);
    }

    /** Shows the action button set last, after hideActions. */
    public void showActions() {
        actionButton().setVisibility(View.VISIBLE);
    }

    /** Rebuilds the options menu of the screens. */
    public void refresh() {
        activity.supportInvalidateOptionsMenu();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }
}
