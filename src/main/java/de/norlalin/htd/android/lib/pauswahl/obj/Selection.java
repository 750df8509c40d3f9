package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.dbobj.LocationEntry;
import de.norlalin.htd.android.lib.util.ProfileUtil;

/**
 * The ticket being chosen: values 0-5 from the product, 6 the start of validity; the codes of
 * the choices still to make; start and destination. As text (a "ticket") it goes from screen to
 * screen and into favourites.
 * Choice codes: 1 date and time, 2 date, 3 time, 4 start zone, 5 destination.
 */
public class Selection {
    public long[] values = new long[7];
    public boolean[] flags = new boolean[7];
    private int[] nextItems = new int[0];
    private LocationEntry start = null;
    private LocationEntry destination = null;

    public void setValue(int slot, long value) {
        values[slot] = value;
        flags[slot] = true;
    }

    public void setNextItems(int[] items) {
        nextItems = items == null ? new int[0] : items;
    }

    public int[] getNextParams() {
        return nextItems;
    }

    public void setTariff(int[] tariff) {
        setNextItems(tariff);
    }

    public void setStart(LocationEntry start) {
        this.start = start;
    }

    public void setDestination(LocationEntry destination) {
        this.destination = destination;
    }

    public LocationEntry getStart() {
        return start;
    }

    /** True when the choice with this code is already made. */
    public boolean isPreselected(int code) {
        switch (code) {
            case 1:
            case 2:
            case 3:
                return flags[6];
            case 4:
                return start != null;
            case 5:
                return destination != null;
            default:
                return false;
        }
    }

    /** A choice already made needs no screen: true means it can be dropped. */
    public boolean consumeItem(int code) {
        return isPreselected(code);
    }

    /** The terms group of the product (bits of slot 0). */
    public int getAgbType() {
        return (int) values[0];
    }

    /** Start of validity: the chosen time, else now. */
    public long getHoldingTill(int index) {
        return flags[6] ? values[6] : System.currentTimeMillis();
    }

    public String getCurrentTicket() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ",").append(flags[i] ? String.valueOf(values[i]) : "");
        }
        sb.append(';');
        for (int i = 0; i < nextItems.length; i++) {
            sb.append(i == 0 ? "" : ",").append(nextItems[i]);
        }
        return sb.append(';').append(location(start)).append(';').append(location(destination)).toString();
    }

    public void parseTicket(String ticket) {
        String[] parts = (ticket + " ").split(";", -1);
        String[] v = parts[0].trim().split(",", -1);
        for (int i = 0; i < values.length; i++) {
            flags[i] = i < v.length && v[i].length() > 0;
            values[i] = flags[i] ? Long.parseLong(v[i]) : 0;
        }
        nextItems = parts.length > 1 ? de.norlalin.htd.android.lib.database.DatabaseHelper.ints(parts[1]) : new int[0];
        start = parts.length > 2 ? location(parts[2].trim()) : null;
        destination = parts.length > 3 ? location(parts[3].trim()) : null;
    }

    /**
     * Takes over a stored ticket ("tariff version|ticket"). 0 when its tariff version is the
     * current one; 1 when the tariff changed since, and the selection stays as it was.
     */
    public int applyFavorite(String tariffParams) {
        int bar = tariffParams.indexOf('|');
        String version = bar < 0 ? "" : tariffParams.substring(0, bar);
        if (!version.equals(ProfileUtil.getInstance(AppHelper.getContext()).getVersion())) {
            return 1;
        }
        parseTicket(tariffParams.substring(bar + 1));
        return 0;
    }

    private static String location(LocationEntry e) {
        return e == null ? "" : e.getId() + ":" + e.getName().replace(';', ',');
    }

    private static LocationEntry location(String s) {
        int colon = s.indexOf(':');
        return colon <= 0 ? null : new LocationEntry(Integer.parseInt(s.substring(0, colon)), s.substring(colon + 1), 0, 0);
    }
}
