/*
 * Shows the payment method chosen for a purchase and lets the user change it. setValueFromJson
 * parses a Payment from JSON and redraws the row through updateViews, and writeToJson sends back
 * only that payment's id under the key "id". A tap opens PaymentListFragment inside the buy-flow
 * fragment. The view holder built in createViewHolder must exist before any update, because
 * updateViews writes straight into it.
 */
package de.rendavia.mticket.view.field;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import de.rendavia.mticket.BuyFlowFragment;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.holder.PaymentViewHolder;
import de.rentero.mobile.android.R;

public class PaymentChoiceField extends TextField
{
    private static final String TAG = PaymentChoiceField.class.getSimpleName();
    /**
     * Null until setValueFromJson parses one; a null payment shows the "no payment selected" state
     * and writes nothing to JSON.
     */
    private Payment payment;
    /**
     * Assigned only in createViewHolder; updateViews dereferences it, so onUpdate and
     * setValueFromJson must run after the view holder is created.
     */
    private PaymentViewHolder paymentView;

    public PaymentChoiceField(FieldItemView fieldItemView)
    {
        super(fieldItemView);
    }

    @Override
    protected final FieldViewHolder createViewHolder(LayoutInflater layoutInflater,
                                    BlockElement blockElement)
    {
        ViewGroup layout = (ViewGroup)layoutInflater.inflate(R.layout.rentero_layoutfield_payment_choice,
                getItemView(), false);
        paymentView = new PaymentViewHolder(layout);
        return paymentView;
    }

    @Override
    public final FieldViewHolder getPaymentView()
    {
        return paymentView;
    }

    @Override
    public final void onUpdate()
    {
        updateViews();
    }

    @Override
    public final void onFieldClick(FieldViewHolder fieldViewHolder)
    {
        // The cast requires the controller's fragment to be a BuyFlowFragment; any other fragment
        // type throws ClassCastException here.
        BuyFlowFragment fragment = (BuyFlowFragment)getItemView().getController().getFragment();
        PaymentListFragment paymentListFragment =
                new PaymentListFragment(fragment.getConFragment(), false);
        showFragment(paymentListFragment, PaymentListFragment.TAG);
    }

    @Override
    public final void writeToJson(JsonObject data, boolean readOnly, boolean transmit)
    {
        // With no payment the "id" key is left out of the output entirely, not written as null.
        if (this.payment != null)
        {
            putValue(data, payment.getId());
        }
    }

    @Override
    public final String getJsonKey()
    {
        return "id";
    }

    @Override
    public final boolean isEditableField()
    {
        return false;
    }

    @Override
    public final void setValueFromJson(String value)
    {
        try
        {
            // Gson returns null for a null input string, which resets the row to "no payment
            // selected"; malformed JSON keeps the previous payment and skips the redraw.
            this.payment = GsonProvider.getGson().fromJson(value, Payment.class);
            updateViews();
        }
        catch (JsonSyntaxException jse)
        {
            LogCat.w(TAG, jse.getClass().getName() + jse.getMessage());
        }
    }

    private void updateViews()
    {
        if (this.payment != null)
        {
            paymentView.setTitle(this.payment.getName());
            paymentView.setLogo(this.payment.getLogo());
            // A payment's own description replaces the generic "change" action text.
            if (this.payment.hasDescription())
            {
                paymentView.setActionText(this.payment.getDescription());
            }
            else
            {
                paymentView.setActionText(getContext().getString(R.string.rentero_payment_change));
            }
        }
        else
        {
            // In the empty state the action text is not touched, so it keeps whatever was set
            // last.
            paymentView.setTitle(getContext().getString(R.string.rentero_no_payment_selected));
            paymentView.setLogo(getContext()
                    .getResources()
                    .getDrawable(R.drawable.payment_logo_unknown));
        }
    }
}
