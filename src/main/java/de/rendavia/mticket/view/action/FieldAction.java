package de.rendavia.mticket.view.action;

import com.google.gson.JsonObject;
import de.rendavia.mticket.view.field.FieldView;

/**
 * What a tap on a field does instead of editing it ("action" in the element's content), and what
 * it adds to the field's JSON.
 */
public abstract class FieldAction {

    public abstract void onClick(FieldView fieldView);

    public abstract void putJsonValue(FieldView fieldView, JsonObject json, boolean ignoreLocalErrors, boolean forFavourite);
}
