/*
 * Holds IBAN and BIC, both empty by default, and renders them as encoded XML elements, or as
 * nothing when the account is left out.
 */
package de.norlalin.htd.android.lib.util;

/**
 * Bank account of a direct-debit registration.
 */
public class BankData {
    public String iban = "";
    public String bic = "";

    public String toXml(boolean withAccount) {
        if (!withAccount) {
            return "";
        }
        return "<iban>" + DateUtil.encodeData(iban) + "</iban><bic>" + DateUtil.encodeData(bic) + "</bic>";
    }
}
