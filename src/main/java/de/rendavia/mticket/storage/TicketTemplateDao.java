package de.rendavia.mticket.storage;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.ticket.HeaderStyle;
import de.rendavia.mticket.model.ticket.TicketInfo;
import de.rendavia.mticket.model.ticket.TicketLayout;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class to access ticket template information from database.
 */
public class TicketTemplateDao {

    private static final String TAG = TicketTemplateDao.class.getSimpleName();

    /**
     * Columns of table ticket_template used in queries to access ticket template information
     */
    public enum TicketTemplateColumn {
        TICKET_TEMPLATE_ID("ticket_template_id"),
        PURCHASE_ID("purchase_id"),
        BACKEND_KEY("backend_key"),
        @Deprecated
        TICKET("ticket"),
        HEADER("header"),
        IMAGES("images"),
        STYLES("styles"),
        PAGES("pages");

        public String columnName;

        private TicketTemplateColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    public static final String TICKET_TEMPLATE_ID_COLUMN = TicketTemplateColumn.TICKET_TEMPLATE_ID
            .columnName;

    // private constructor, static methods only
    private TicketTemplateDao() {
    }

    /**
     * Convert the data of the database to a ticket info object.
     * 
     * @param cursor
     *            Cursor object with all columns of the ticket_template table
     * @return ticket info object in which all data of the cursor is used
     */
    public static TicketInfo fromCursor(Cursor cursor) {
        TicketInfo ticketInfo = new TicketInfo();

        ticketInfo.setTemplateId(cursor.getString(cursor
                .getColumnIndex(TicketTemplateColumn.TICKET_TEMPLATE_ID.columnName)));
        ticketInfo.setPurchaseId(cursor.getString(cursor
                .getColumnIndex(TicketTemplateColumn.PURCHASE_ID.columnName)));
        ticketInfo.setBackendKey(cursor.getString(cursor
                .getColumnIndex(TicketTemplateColumn.BACKEND_KEY.columnName)));

        Gson gson = GsonProvider.getGson();

        TicketLayout content = new TicketLayout();
        String header = cursor.getString(cursor
                .getColumnIndex(TicketTemplateColumn.HEADER.columnName));
        content.setHeader(gson.fromJson(header, HeaderStyle.class));

        String styles = cursor.getString(cursor
                .getColumnIndex(TicketTemplateColumn.STYLES.columnName));
        // Styles and images both parse as a map of string keys to string values.
        content.setStyles(gson.<HashMap<String, String>>fromJson(styles, HASH_MAP_TYPE));

        String images = cursor.getString(cursor
                .getColumnIndex(TicketTemplateColumn.IMAGES.columnName));
        content.setImages(gson.<HashMap<String, String>>fromJson(images, HASH_MAP_TYPE));

        String pages = cursor.getString(cursor
                .getColumnIndex(TicketTemplateColumn.PAGES.columnName));
        content.setPages(gson.<List<String>>fromJson(pages, LIST_TYPE));

        ticketInfo.setContent(content);
        return ticketInfo;
    }

    /**
     * An anonymous TypeToken subclass keeps the generic type argument, which a class literal would
     * lose through erasure. These fields are declared after fromCursor but are initialized when
     * the class loads, so they are set before fromCursor can run.
     */
    private static final Type HASH_MAP_TYPE = new TypeToken<HashMap<String, String>>() {

    }.getType();
    private static final Type LIST_TYPE = new TypeToken<List<String>>() {

    }.getType();

}
