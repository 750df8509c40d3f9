package com.ixvatro.efa.mentzticketing.requests;

import com.ixvatro.efa.mentzticketing.MentzTicketingError;

/** Asks the server for the LogPay page where the customer changes the payment method. */
public class MentzTicketingChangePaymentMethodRequest extends AbstractMentzTicketingRequest
{
    public MentzTicketingChangePaymentMethodRequest(String token, MentzTicketingRequestListener listener)
    {
        super(MentzTicketingError.Process.CHANGEPAYMENTMETHOD, "/api/logpay/paymentmethod", token, null, listener);
    }

    public String getLogPayURL()
    {
        return getAnswer().get("url").getAsString();
    }
}
