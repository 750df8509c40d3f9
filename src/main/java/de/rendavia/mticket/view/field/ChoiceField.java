/*
 * Lets the user pick option values from a dialog built from the element's content and keeps them
 * as the field's value. A single choice sets the value on tap and closes the dialog; multichoice
 * only records ticks in an array that getText turns into a comma-joined string. The value is
 * parsed back into values each time the dialog is built or the row is bound, and the row shows the
 * matching labels.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.JsonElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One of the options (content "options": [{"value", "label"}] or plain strings), or several for the
 * type multichoice, written as their values joined by commas.
 */
public class ChoiceField extends FormField {

    private List<String[]> shown;
    private boolean[] checked;

    public ChoiceField(FieldItemView item) {
        super(item);
    }

    /** Value and label of each option. */
    protected List<String[]> getOptions() {
        List<String[]> options = new ArrayList<>();
        // A missing or non-array "options" gives no options. An object option needs "value"; its
        // label falls back to the value, so {"value":"a"} shows as "a".
        JsonElement list = getElement().getContent().get("options");
        if (list != null && list.isJsonArray()) {
            for (JsonElement o : list.getAsJsonArray()) {
                if (o.isJsonObject()) {
                    String value = o.getAsJsonObject().get("value").getAsString();
                    JsonElement label = o.getAsJsonObject().get("label");
                    options.add(new String[]{value, label == null ? value : label.getAsString()});
                } else {
                    options.add(new String[]{o.getAsString(), o.getAsString()});
                }
            }
        }
        return options;
    }

    private boolean isMultiple() {
        JsonElement type = getElement().getContent().get("type");
        return type != null && "multichoice".equals(type.getAsString());
    }

    private List<String> chosenValues() {
        String value = getValue();
        List<String> values = new ArrayList<>();
        if (value != null && value.length() > 0) {
            // Only multichoice values are split at commas; each part is trimmed, so "a, b" gives a
            // and b. A single value stays whole, commas included.
            for (String v : isMultiple() ? Arrays.asList(value.split(",")) : Arrays.asList(value)) {
                values.add(v.trim());
            }
        }
        return values;
    }

    @Override
    protected void onFieldClick(FieldViewHolder viewHolder) {
        configureBuilder(new AlertDialog.Builder(getContext()).setTitle(getElement().getLabel())).show();
    }

    @Override
    public AlertDialog.Builder configureBuilder(AlertDialog.Builder builder) {
        // shown and checked are rebuilt together on each call so that the click listeners and
        // getText index the same options.
        shown = getOptions();
        List<String> chosen = chosenValues();
        String[] labels = new String[shown.size()];
        checked = new boolean[shown.size()];
        int selected = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = shown.get(i)[1];
            checked[i] = chosen.contains(shown.get(i)[0]);
            // selected is the first ticked option, or -1 when none matches, which opens the
            // single-choice list with nothing chosen.
            if (checked[i] && selected < 0) {
                selected = i;
            }
        }
        if (isMultiple()) {
            builder.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[which] = isChecked;
                }
            });
            return super.configureBuilder(builder);
        }
        builder.setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setValue(shown.get(which)[0]);
                dialog.dismiss();
            }
        });
        return builder.setNegativeButton(R.string.dialog_cancel, null);
    }

    @Override
    public String getText() {
        // Before any dialog has been built, or for a single choice, the value itself is the text,
        // with null as empty.
        if (shown == null || !isMultiple()) {
            String value = getValue();
            return value == null ? "" : value;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; shown != null && i < shown.size(); i++) {
            if (checked[i]) {
                // Ticked values join in option order without spaces: with options a, b, c and a
                // and c ticked, the text is "a,c".
                text.append(text.length() > 0 ? "," : "").append(shown.get(i)[0]);
            }
        }
        return text.toString();
    }

    /** Shows the labels of the chosen options. */
    @Override
    protected void onBind(FieldViewHolder viewHolder, String content, int type) {
        StringBuilder text = new StringBuilder();
        List<String> chosen = chosenValues();
        for (String[] option : getOptions()) {
            if (chosen.contains(option[0])) {
                text.append(text.length() > 0 ? ", " : "").append(option[1]);
            }
        }
        // Labels are joined with ", "; a value that matches no option is left out, and when none
        // matches the given content is shown instead.
        bindText(this, text.length() > 0 ? text.toString() : content, 0);
    }
}
