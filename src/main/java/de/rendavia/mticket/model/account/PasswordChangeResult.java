/*
 * Reply to a password change in which each part is optional; callers check hasMessage, hasErrors,
 * hasUsername or hasPassword before using the matching getter, since an absent part reads as null.
 */
package de.rendavia.mticket.model.account;

import de.rendavia.mticket.model.item.BuyItem;

import java.util.List;

/**
 * The reply to a password change: a message, the field errors, or the new credentials.
 */
public class PasswordChangeResult {

    private String message;
    private List<BuyItem> errors;
    private String username;
    private String password;

    public boolean hasMessage() {
        return message != null;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasErrors() {
        // An empty error list counts as no errors, the same as a missing one.
        return errors != null && !errors.isEmpty();
    }

    public List<BuyItem> getErrors() {
        return errors;
    }

    public boolean hasUsername() {
        return username != null;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasPassword() {
        return password != null;
    }

    public String getPassword() {
        return password;
    }
}
