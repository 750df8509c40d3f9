package de.norlalin.htd.android.lib.dbobj;

/**
 * A stored favourite: type 1 a ticket (its selection in tariff params), 2 a connection, 4 a stop.
 * Title and details hold '#'-separated parts.
 */
public class Favorite {
    private final int id;
    private final int type;
    private final int kvpId;
    private final String title;
    private final String details;
    private final String tariffParams;

    public Favorite(int id, int type, int kvpId, String title, String details, String tariffParams) {
        this.id = id;
        this.type = type;
        this.kvpId = kvpId;
        this.title = title == null ? "" : title;
        this.details = details == null ? "" : details;
        this.tariffParams = tariffParams == null ? "" : tariffParams;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getKvpId() {
        return kvpId;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public String getTariffParams() {
        return tariffParams;
    }
}
