package de.rendavia.mticket.model.customer;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's suggestions for the customer data, with a title and a description.
 */
public class SuggestionInfo {

    private String title;
    private String description;
    private List<SuggestionItem> suggestions;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<SuggestionItem> getSuggestions() {
        return suggestions != null ? suggestions : new ArrayList<SuggestionItem>();
    }
}
