package de.rendavia.mticket.model.receipt;

public class ReceiptResponse {
}
