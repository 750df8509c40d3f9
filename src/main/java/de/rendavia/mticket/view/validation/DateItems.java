package de.rendavia.mticket.view.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The validation rules of a field, in the order the shop gave them.
 */
public class DateItems extends ArrayList<ValidationRule> {

    /**
     * The lower (min) or upper bounds among the date rules, earliest bound first: the last lower
     * and the first upper bound are the narrowest.
     */
    @SuppressWarnings("unchecked")
    public static List<DateRule> selectRules(List<DateRule> rules, boolean min) {
        List<DateRule> selected = new ArrayList<>();
        for (DateRule rule : rules) {
            if (min ? rule.isMinDate() : rule.isMaxDate()) {
                selected.add(rule);
            }
        }
        Collections.sort(selected, new DateRuleComparator());
        return selected;
    }

    public <T extends ValidationRule> List<T> filterByType(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ValidationRule rule : this) {
            if (type.isInstance(rule)) {
                result.add(type.cast(rule));
            }
        }
        return result;
    }

    /** The index of the first rule of the type, or -1. */
    public int indexOfType(Class<? extends ValidationRule> type) {
        for (int i = 0; i < size(); i++) {
            if (type.isInstance(get(i))) {
                return i;
            }
        }
        return -1;
    }
}
