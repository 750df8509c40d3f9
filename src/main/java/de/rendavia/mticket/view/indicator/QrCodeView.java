/*
 * Shows a ticket's Aztec code as the top compound drawable of a TextView whose text is the
 * element's text. refreshCode looks the ticket up in the database by the meta's purchase id and
 * backend key, encodes its Aztec content and paints it pixel by pixel into a bitmap with a white
 * margin. With no stored ticket or empty content, the drawable is removed and only the text stays.
 * The constructor draws nothing, so nothing shows until refreshCode is called.
 */
package de.rendavia.mticket.view.indicator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;

import de.rendavia.mticket.common.ColorParser;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.QrCodeElement;
import de.rendavia.mticket.model.ticket.Ticket2;
import de.rendavia.mticket.model.ticket.TicketInfo;
import de.rendavia.mticket.storage.TicketDao;

/**
 * The ticket's code as the inspection reads it: the stored ticket's code content drawn as an Aztec
 * code (black on white, with a quiet zone), above the element's text. Without content only the
 * text shows.
 */
public class QrCodeView extends TextView {

    /**
     * White margin, in modules, added on each side of the code, so 2 adds 4 modules to the width.
     */
    private static final int QUIET_ZONE = 2;

    private final QrCodeElement element;
    private final BaseTicketMeta meta;

    public QrCodeView(Context context, QrCodeElement element, TicketInfo ticket, BaseTicketMeta meta) {
        super(context);
        this.element = element;
        this.meta = meta;
    }

    public void refreshCode() {
        setText(element.getText());
        // The ticket is read from storage again on each call, so content stored since the last
        // refresh shows.
        Ticket2 ticket = new TicketDao(getContext(), DatabaseProvider.getInstance(getContext()))
                .findTicket(meta.getPurchaseId(), meta.getBackendKey());
        String content = ticket != null ? ticket.getAztecContent() : null;
        BitmapDrawable code = null;
        if (content != null && !content.isEmpty()) {
            // Width and height 0 ask the writer for the code at its natural size, one cell per
            // module. draw does the scaling.
            code = new BitmapDrawable(getResources(), draw(new AztecWriter().encode(content, BarcodeFormat.AZTEC, 0, 0)));
        }
        // A null top drawable clears a code shown by an earlier refresh.
        setCompoundDrawablesWithIntrinsicBounds(null, code, null, null);
    }

    private Bitmap draw(BitMatrix matrix) {
        int modules = matrix.getWidth() + 2 * QUIET_ZONE;
        // This is the whole pixels per module that fit the code into the dpToPx(88) result. If
        // that result is 264 px and the code is 23 modules, 27 modules with the margin give 264 /
        // 27 = 9, so the bitmap is 243 px square. The scale stays at least 1 even when the code
        // has more modules than that width.
        int scale = Math.max(1, ColorParser.dpToPx(88, getContext()) / modules);
        int size = modules * scale;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Maps a pixel to its module and takes away the margin. Margin pixels get negative
                // or too-large indices.
                int mx = x / scale - QUIET_ZONE;
                int my = y / scale - QUIET_ZONE;
                // The bounds checks run before matrix.get, so margin pixels never reach the matrix
                // and turn white.
                boolean dark = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight() && matrix.get(mx, my);
                pixels[y * size + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
