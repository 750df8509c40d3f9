package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Base of input formatters: a change is processed once; the watcher's own edits, which call it
 * again, end once the text is what it last made.
 */
public abstract class BaseInputWatcher {
    protected EditText inputView;
    protected boolean skipDeleteCheck = false;
    protected boolean selfChange = false;
    protected String lastText = "";

    protected boolean shouldProcess(Editable s, TextWatcher watcher) {
        return !s.toString().equals(lastText);
    }
}
