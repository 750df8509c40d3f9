package de.rendavia.mticket.check;

/**
 * Whether an optional library (a card scanner, a risk component) is in the app.
 */
public final class ClassAvailability {

    private ClassAvailability() {
    }

    public static boolean isAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
