/*
 * Holds one top seller's list position, id, title, selection values and tariff choice codes. The
 * arrays are stored as passed in, without a copy, so later changes by the caller show through.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

/**
 * A top-selling ticket of the tariff: its selection values and the choices of its tariff.
 */
public class Topseller {
    private final int position;
    private final int id;
    private final String title;
    private final int[] data;
    private final int[] tariff;

    public Topseller(int position, int id, String title, int[] data, int[] tariff) {
        this.position = position;
        this.id = id;
        this.title = title;
        this.data = data;
        this.tariff = tariff;
    }

    public int getPosition() {
        return position;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int[] getData() {
        return data;
    }

    public int[] getTariff() {
        return tariff;
    }

    @Override
    public String toString() {
        // Includes the id, unlike getTitle, which the list rows show.
        return "Topseller " + id + " " + title;
    }
}
