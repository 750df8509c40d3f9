package de.rendavia.mticket.model.customer;

import java.util.ArrayList;
import java.util.List;

/**
 * A correction the shop suggests for the customer data (e.g. an address it knows), with the
 * values it would set.
 */
public class SuggestionItem {

    private String text;
    private List<FieldMapping> mappings;

    public String getText() {
        return text;
    }

    public List<FieldMapping> getMappings() {
        return mappings != null ? mappings : new ArrayList<FieldMapping>();
    }
}
