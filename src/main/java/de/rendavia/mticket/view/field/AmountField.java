package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.FieldItemView;

/**
 * An amount of money typed in, shown with the currency symbol the shop sends.
 */
public class AmountField extends NumberField {

    private String currencySymbol;

    public AmountField(FieldItemView item) {
        super(item);
    }

    public final void setCurrencySymbol(String symbol) {
        currencySymbol = symbol;
        setDisplayText(getValue());
    }

    @Override
    public void setDisplayText(String text) {
        super.setDisplayText(text == null || currencySymbol == null ? text : text + " " + currencySymbol);
    }
}
