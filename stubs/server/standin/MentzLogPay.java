package standin;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for LogPay, the payment provider of the Mentz ticketing server (billing): it answers
 * unpaid. A charge is refused and the page for changing the payment method confirms nothing; only
 * a test sets {@link #paid}, and then charges of customers with an active payment method (error
 * code 0) pass and the page offers the way back with step=editPaymentSuccess.
 */
final class MentzLogPay {

    /** Set by tests only. */
    volatile boolean paid;

    void charge(JsonObject customer, double amount) throws MentzServer.Refused {
        if (!paid || customer.get("logpayErrorCode").getAsInt() != 0) {
            throw new MentzServer.Refused(402, String.format(java.util.Locale.GERMANY, "LogPay hat die Zahlung über %.2f € abgelehnt.", amount));
        }
    }

    /** paymentmethod?customer=NUMBER: the page for changing the payment method. */
    String page(Collection<JsonObject> customers, Map<String, String> query) {
        if (paid) {
            for (JsonObject c : customers) {
                if (c.get("customerNumber").getAsString().equals(query.get("customer"))) {
                    c.addProperty("logpayErrorCode", 0);
                    c.addProperty("paymentMethod", "directdebit");
                    return MentzServer.page("LogPay", "<p>Die Zahlungsart ist bestätigt.</p><a href='?step=editPaymentSuccess'>Weiter</a>");
                }
            }
        }
        return MentzServer.page("LogPay", "<p>Die Zahlungsart konnte nicht bestätigt werden.</p><a href='?step=editPaymentCancel'>Zurück</a>");
    }
}
