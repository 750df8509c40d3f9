/*
 * Static helpers: zero-padding, normalizing German phone numbers, removing non-word characters,
 * parsing money amounts into cents, and normalizing a phone field in place.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;
import android.widget.EditText;

import java.text.DecimalFormat;

public class NumberUtil
{
    /**
     * Prepends zeros up to the given length, so padLeft(7, 3) gives "007". Longer values are
     * returned unchanged.
     */
    public static String padLeft(int i, int length)
    {
        String l = "" + i;
        while (l.length() < length)
        {
            l = "0" + l;
        }
        
        return l;
    }

    /**
     * Trace: "+49 170 123" becomes "0049 170 123", then "0 170 123", and after stripping
     * "0170123". The replace call turns every "+" into "00", not just the first one.
     */
    public static String normalizePhone(String number)
    {
        number = StringUtil.safeTrim(number);
        
        if (number.startsWith("+"))
        {
            // Der "+"-Modus bedeutet "internationaler Prefix", dieser Prefix ist aber in Deutschland immer "00".
            number = number.replace("+", "00");
        }
        
        if (number.startsWith("0049"))
        {
            // Fuehrendes 0049 -> 0
            number = "0" + number.substring(4, number.length());
        }
        
        return stripNonDigits(number);
    }

    public static String stripNonDigits(String mobile)
    {
        mobile = StringUtil.safeTrim(mobile);
        // \W removes everything except letters, digits and underscores, so letters and underscores
        // remain.
        mobile = mobile.replaceAll("\\W", "");
        return mobile;
    }

    /**
     * The amount is parsed with the default locale's separators and returned in cents. With a
     * comma decimal separator, "1,15" gives 115. Any failure, including null, returns 0.
     */
    public static int parseAmount(String amount)
    {
        int rc = 0;
        try
        {
            DecimalFormat dc = new DecimalFormat("0.00");
            Double hlpDouble = dc.parse(amount).doubleValue() * 100;
            // Runden statt abschneiden, damit z.B. 1,15 nicht 114 Cent ergibt
            rc = (int) Math.round(hlpDouble);
        }
        catch (Exception e)
        {
        }
        return rc;
    }

    /**
     * Always writes the normalized value back into the field, but logs only when it differs from
     * the input.
     */
    public static void unifyNumber(EditText numberText)
    {
        String number = numberText.getText().toString();
        String unifiedNumber = normalizePhone(number);
        if (!number.equals(unifiedNumber))
            Log.i("NumberUtil", "Login/number " + number + "has been unified to: " + unifiedNumber);
        numberText.setText(unifiedNumber);
    }
}
