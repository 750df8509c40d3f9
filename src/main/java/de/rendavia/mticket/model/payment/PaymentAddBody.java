package de.rendavia.mticket.model.payment;

public class PaymentAddBody {
}
