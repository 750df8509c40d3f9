package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.dbobj.LocationEntry;

/**
 * A product of the tariff: its selection values (slots 0-5, slot 0 also its terms type), the
 * codes of the choices it asks for next, the index of its message and its price.
 */
public class ProductItem {
    private final String title;
    private final int[] data;
    private final int[] nextItems;
    private final int messageIndex;
    private String code = "";
    private String icon = "";
    private LocationEntry start = null;
    private String price = "";

    public ProductItem(int id, String title, int[] data, int[] nextItems, int messageIndex, int agbType) {
        this.title = title;
        this.data = data == null ? new int[6] : data;
        this.nextItems = nextItems == null ? new int[0] : nextItems;
        this.messageIndex = messageIndex;
    }

    public String getTitle() {
        return title;
    }

    public int[] getData() {
        return data;
    }

    public int[] getNextItems() {
        return nextItems;
    }

    public int getMessageIndex() {
        return messageIndex;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code == null ? "" : code;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon == null ? "" : icon;
    }

    public LocationEntry getStart() {
        return start;
    }

    /** The preset start zone as "id:name"; empty for none. */
    public void setStart(String zone) {
        if (zone != null && zone.indexOf(':') > 0) {
            start = new LocationEntry(Integer.parseInt(zone.substring(0, zone.indexOf(':'))),
                    zone.substring(zone.indexOf(':') + 1), 0, 0);
        }
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price == null ? "" : price;
    }

    @Override
    public String toString() {
        return title;
    }
}
