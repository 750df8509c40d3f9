package de.norlalin.htd.android.lib.util;

/**
 * A tariff area and its quality level at a position, as the GIS service answers.
 */
public class GeoArea {
    private final int area;
    private final int quality;

    public GeoArea(int area, int quality) {
        this.area = area;
        this.quality = quality;
    }

    public int getArea() {
        return area;
    }

    public int getQuality() {
        return quality;
    }

    @Override
    public String toString() {
        return "GeoArea " + area + "/" + quality;
    }
}
