package de.rendavia.mticket.view;

/**
 * Tells a field's listener of a change; type 0: a value changed.
 */
public class ChangeEvent {

    private final int type;

    public ChangeEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
