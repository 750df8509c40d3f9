package de.norlalin.htd.android.lib.util;

/**
 * The payment type of a registration.
 */
public class PaymentData {
    public String type = "";

    public String toXml(boolean full) {
        return "<bezTyp>" + DateUtil.encodeData(type) + "</bezTyp>";
    }
}
