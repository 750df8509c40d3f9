package de.rendavia.mticket.model.booking;

/**
 * Completes a T-Connect login: the server and the code its login page returned.
 */
public class BookingStatusRequestBody {

    private final String server_id;
    private final String code;

    public BookingStatusRequestBody(String serverId, String code) {
        this.server_id = serverId;
        this.code = code;
    }
}
