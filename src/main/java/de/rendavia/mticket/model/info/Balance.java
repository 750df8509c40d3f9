package de.rendavia.mticket.model.info;

/**
 * The customer's data and balance; enabled when it was asked for with credentials.
 */
public class Balance {

    private transient boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
