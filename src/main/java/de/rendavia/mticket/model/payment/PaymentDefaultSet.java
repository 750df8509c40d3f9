package de.rendavia.mticket.model.payment;

/**
 * The shop's reply about one payment method, with that method attached.
 */
public class PaymentDefaultSet {

    private transient Payment payment;

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }
}
