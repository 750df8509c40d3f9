/*
 * Shows the customer's credit balance as text, one line per entry of the balance's credit map, in
 * that map's iteration order. Each line fills the userCredit template with an amount formatted by
 * credits, which the product view also uses.
 */
package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCurrentBalance;

import java.util.Map;

/** The customer's credits, one line per credit key. */
public class MentzTicketingBalanceView extends TextView
{
    public MentzTicketingBalanceView(Context context)
    {
        super(context);
        setPadding(24, 24, 24, 24);
    }

    public void setBalance(MentzTicketingCurrentBalance balance)
    {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Integer> credit : balance.getCredits().entrySet())
        {
            // A newline goes only between lines, so there is no blank line before or after. An
            // empty map leaves the text empty.
            text.append(text.length() > 0 ? "\n" : "").append(getContext().getString(R.string.mentzticketing_userCredit)
                    .replace("{$}", credits(getContext(), credit.getKey(), credit.getValue())));
        }
        setText(text);
    }

    /** An amount of credit in its unit (string mentzticketing_unittemplate_KEY), or the bare number. */
    static String credits(Context context, String creditKey, int amount)
    {
        // getIdentifier looks the string up by name at run time and returns 0 when it does not
        // exist. The key is lowercased first, so the key "ABC" looks for
        // mentzticketing_unittemplate_abc.
        int template = context.getResources().getIdentifier("mentzticketing_unittemplate_" + creditKey.toLowerCase(), "string", context.getPackageName());
        // With a template "{$} X" and an amount of 5 the result is "5 X"; without a template it is
        // just "5".
        return template > 0 ? context.getString(template).replace("{$}", String.valueOf(amount)) : String.valueOf(amount);
    }
}
