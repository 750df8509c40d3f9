package com.ixvatro.efa.mentzticketing.data;

/**
 * The signed-in customer. logpayErrorCode is LogPay's state of the customer's payment: 0 active,
 * 53 not started yet (no payment method), any other value blocked.
 */
public class MentzTicketingUserData
{
    private String firstname;
    private String lastname;
    private String paymentMethod;
    private String paymentLabel;
    private int logpayErrorCode;

    public String getFirstname()
    {
        return firstname;
    }

    public String getLastname()
    {
        return lastname;
    }

    public String getPaymentMethod()
    {
        return paymentMethod;
    }

    /** The payment method as shown to the customer (e.g. a masked account number). */
    public String getPaymentLabel()
    {
        return paymentLabel;
    }

    public int getLogpayErrorCode()
    {
        return logpayErrorCode;
    }

    /** Buying is allowed while LogPay is active or not started yet. */
    public boolean isEligibleToPurchase()
    {
        return logpayErrorCode == 0 || logpayErrorCode == 53;
    }
}
