package de.rendavia.mticket.dao;

/**
 * Base of the DAOs that build their SQL from key lists and constraints.
 */
public abstract class BaseDao {

    /** The arguments of a where clause followed by those of a further clause; null counts as none. */
    public static String[] concatArgs(String[] first, String[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
