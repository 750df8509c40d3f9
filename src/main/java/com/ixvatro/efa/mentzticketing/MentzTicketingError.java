package com.ixvatro.efa.mentzticketing;

import com.ixvatro.common.i18n.I18n;

/** A failed call to the ticketing server: the step it failed in, why, and the text for the user. */
public class MentzTicketingError
{
    public enum Process
    {
        SIGNIN, GETUSERDATA, GETUSERCREDIT, LISTPRODUCTS, LISTORDERS, PURCHASE, CHARGECREDITS, CHANGEPAYMENTMETHOD
    }

    /** AUTHORIZATION: the server refused the sign-in or token; PAYMENT: the payment was refused. */
    public enum ErrorType
    {
        AUTHORIZATION, PAYMENT, NETWORK, SERVER
    }

    private final Process process;
    private final ErrorType errorType;
    private final String message;

    /** serverMessage: the server's text, or null for the app's text for the step (MentzTicketing.Error.PROCESS). */
    public MentzTicketingError(Process process, ErrorType errorType, String serverMessage)
    {
        this.process = process;
        this.errorType = errorType;
        this.message = serverMessage != null ? serverMessage : I18n.get("MentzTicketing.Error." + process);
    }

    public Process getProcess()
    {
        return process;
    }

    public ErrorType getErrorType()
    {
        return errorType;
    }

    public String getMessage()
    {
        return message;
    }
}
