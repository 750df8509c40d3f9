package de.rendavia.mticket.model.customer;

import de.rendavia.mticket.model.item.BuyItem;

import java.util.List;

/**
 * The shop's answer to saved customer data: field errors (perhaps with a suggestion), a
 * suggestion, a message, and for a new customer the username and password.
 */
public class SettingsInfo {

    private List<BuyItem> errors;
    private boolean error_suggestion;
    private SuggestionInfo suggestion;
    private String message;
    private String username;
    private String password;

    public boolean hasFieldErrors() {
        return errors != null && !errors.isEmpty();
    }

    public List<BuyItem> getErrors() {
        return errors;
    }

    /** The suggestion answers the field errors. */
    public boolean hasErrorSuggestion() {
        return error_suggestion && suggestion != null;
    }

    public boolean hasSuggestion() {
        return suggestion != null;
    }

    public SuggestionInfo getSuggestion() {
        return suggestion;
    }

    public boolean hasMessage() {
        return message != null && !message.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
