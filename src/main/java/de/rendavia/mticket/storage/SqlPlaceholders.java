package de.rendavia.mticket.storage;

public final class SqlPlaceholders {

    private SqlPlaceholders() {
    }

    /** Appends n comma-separated "?" for an IN list. */
    public static StringBuilder appendPlaceholders(StringBuilder sb, int n) {
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb;
    }
}
