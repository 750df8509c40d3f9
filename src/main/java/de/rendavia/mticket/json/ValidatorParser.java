/*
 * Builds the validation rules for one form field from a JSON array of rule descriptions. In each
 * entry, "type" selects the rule class, the other members supply its parameters, and every typed
 * entry needs "message". Rules keep the order of the array. Bad input surfaces as exceptions. An
 * unknown type or an unparsable date becomes JsonParseException, which aborts the whole list
 * rather than one entry.
 */
package de.rendavia.mticket.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.ui.util.Patterns;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.validation.AbsoluteDateRule;
import de.rendavia.mticket.view.validation.DateRule;
import de.rendavia.mticket.view.validation.FieldEqualsRule;
import de.rendavia.mticket.view.validation.MaxLengthRule;
import de.rendavia.mticket.view.validation.MaxValueRule;
import de.rendavia.mticket.view.validation.MinLengthRule;
import de.rendavia.mticket.view.validation.MinValueRule;
import de.rendavia.mticket.view.validation.PatternRule;
import de.rendavia.mticket.view.validation.RegexpValidator;
import de.rendavia.mticket.view.validation.RelativeDateRule;
import de.rendavia.mticket.view.validation.RequiredForOthersRule;
import de.rendavia.mticket.view.validation.RequiredValidator;
import de.rendavia.mticket.view.validation.ValidationRule;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ValidatorParser {
    public static final String TAG = ValidatorParser.class.getSimpleName();

    public static List<ValidationRule> parse(FieldView fieldView, JsonArray jsonArray) throws JsonParseException {
        ArrayList<ValidationRule> list = new ArrayList<>(jsonArray.size());
        for (JsonElement element : jsonArray) {
            // Every element must be an object. getAsJsonObject throws IllegalStateException for
            // anything else, which ends the whole parse.
            JsonObject asJsonObject = element.getAsJsonObject();
            try {
                String type;
                if (GsonProvider.isNull(asJsonObject.get("type"))) {
                    type = null;
                } else {
                    type = asJsonObject.get("type").getAsString();
                }
                // entries without a type are skipped
                if (type != null) {
                    // get returns null for an absent member, so an entry without "message" throws
                    // NullPointerException here, not JsonParseException. The same holds for each
                    // parameter key read below.
                    String message = asJsonObject.get("message").getAsString();
                    ValidationRule rule;
                    if ("required".equals(type)) {
                        rule = new RequiredValidator(fieldView, message);
                    } else if ("required_for_others".equals(type)) {
                        rule = new RequiredForOthersRule(fieldView, message);
                    } else if ("required_if".equals(type)) {
                        String pattern = asJsonObject.get("pattern").getAsString();
                        String field = asJsonObject.get("field").getAsString();
                        // required_if pairs a pattern with the name of another field. These are
                        // the same two keys that a "condition" entry uses in ViewTypeDeserializer.
                        rule = new PatternRule(fieldView, message, Patterns.compile(pattern), field);
                    } else if ("regexp".equals(type)) {
                        String pattern = asJsonObject.get("pattern").getAsString();
                        rule = new RegexpValidator(fieldView, message, Patterns.compile(pattern));
                    } else if ("min_length".equals(type)) {
                        // Numeric parameters go through getAsInt. A JSON number 2.5 is truncated
                        // to 2, and a non-numeric string throws NumberFormatException.
                        int minLength = asJsonObject.get("min_length").getAsInt();
                        rule = new MinLengthRule(fieldView, message, minLength);
                    } else if ("max_length".equals(type)) {
                        int maxLength = asJsonObject.get("max_length").getAsInt();
                        rule = new MaxLengthRule(fieldView, message, maxLength);
                    } else if ("min".equals(type)) {
                        int min = asJsonObject.get("min").getAsInt();
                        rule = new MinValueRule(fieldView, message, min);
                    } else if ("max".equals(type)) {
                        int max = asJsonObject.get("max").getAsInt();
                        rule = new MaxValueRule(fieldView, message, max);
                    } else if ("min_date".equals(type)) {
                        // min_date and max_date reuse the "min"/"max" keys as date strings. Text
                        // that dateFormat cannot parse raises ParseException, which is rethrown
                        // below.
                        String min = asJsonObject.get("min").getAsString();
                        Date date = DateRule.dateFormat.parse(min);
                        // The min_date and max_date branches differ only in the key they read. The
                        // type string passed along is what separates the two rules.
                        rule = new AbsoluteDateRule(fieldView, type, message, date);
                    } else if ("max_date".equals(type)) {
                        String max = asJsonObject.get("max").getAsString();
                        Date date = DateRule.dateFormat.parse(max);
                        rule = new AbsoluteDateRule(fieldView, type, message, date);
                    } else if ("min_relative_date".equals(type)) {
                        // Relative bounds read their own keys, min_relative and max_relative, as
                        // whole numbers. Again, the type string is the only argument that differs
                        // between the two branches.
                        int minRelative = asJsonObject.get("min_relative").getAsInt();
                        rule = new RelativeDateRule(fieldView, type, message, minRelative);
                    } else if ("max_relative_date".equals(type)) {
                        int maxRelative = asJsonObject.get("max_relative").getAsInt();
                        rule = new RelativeDateRule(fieldView, type, message, maxRelative);
                    } else {
                        // Reaching this else means the type matched no earlier branch. Only
                        // equal_to_field is still accepted, and any other type aborts the parse of
                        // the whole array.
                        if (!"equal_to_field".equals(type)) {
                            throw new JsonParseException("unknown Validator type: " + type);
                        }
                        String field = asJsonObject.get("field").getAsString();
                        rule = new FieldEqualsRule(fieldView, message, field);
                    }
                    list.add(rule);
                }
            } catch (ParseException e) {
                // Only the ParseException from the date branches is wrapped here.
                // JsonParseException and runtime exceptions thrown inside the try pass through
                // unchanged.
                throw new JsonParseException(e);
            }
        }
        // The list can be shorter than the input array when entries had no type.
        return list;
    }
}
