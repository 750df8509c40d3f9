package de.rendavia.mticket.view.field;

import com.google.gson.JsonElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.edittext.segmented.SegmentedInputView;

/**
 * Voucher codes typed into a row of cells (params: "cells", "min_valid", "min_length",
 * "max_length", "input_mode" letters, numeric or alphanumeric), written as the codes joined by
 * commas.
 */
public class CodeField extends WrappedDialogField {

    public CodeField(FieldItemView item) {
        super(item);
    }

    private int param(String name, int fallback) {
        JsonElement value = getElement().getParams().get(name);
        return value == null ? fallback : value.getAsInt();
    }

    @Override
    public Content createContent() {
        SegmentedInputView view = new SegmentedInputView(getContext());
        JsonElement mode = getElement().getParams().get("input_mode");
        view.configure(null, param("min_valid", 1), param("cells", 1), param("min_length", 0),
                param("max_length", 0), mode == null ? null : mode.getAsString());
        return view;
    }

    @Override
    public String getText() {
        return getContent().getValue();
    }
}
