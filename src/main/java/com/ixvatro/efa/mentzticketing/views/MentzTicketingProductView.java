/*
 * Lets the customer choose a variant of one product and put it into the cart. setProduct fills the
 * radio group, giving the variant at index i the id i+1. The options map collects values from
 * setProductData and setOriginStop, and showOptions redraws the zone and origin-stop texts from
 * it. addToCart first checks the required options, then builds a cart item for the checked variant
 * with all collected options and passes it to the listener. The listener must be set before the
 * origin-stop text or the button is tapped.
 */
package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.mentzticketing.MentzTicketingProductData;
import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingProductViewListener;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;

/**
 * A product to buy: its variants to choose from (price, or credits for a credit product), the
 * options given beforehand (zones), the origin stop when the product asks for one, and the button
 * that puts one ticket, valid from now when the product has a validFrom option, into the cart.
 */
public class MentzTicketingProductView extends LinearLayout
{
    private final TextView title;
    private final TextView description;
    private final RadioGroup variants;
    private final TextView givenOptions;
    private final TextView originStop;
    private final TextView hint;
    /**
     * setProduct does not clear this map, so values stored for an earlier product stay until
     * replaced.
     */
    private final HashMap<String, String> options = new HashMap<>();
    private MentzTicketingProductViewListener listener;
    private MentzTicketingParentProduct product;

    public MentzTicketingProductView(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        setPadding(24, 24, 24, 24);
        title = addText();
        title.setTypeface(Typeface.DEFAULT_BOLD);
        description = addText();
        variants = new RadioGroup(context);
        addView(variants);
        givenOptions = addText();
        originStop = addText();
        originStop.setPadding(0, 24, 0, 24);
        // This only asks for a stop; the chosen stop comes back through setOriginStop.
        originStop.setOnClickListener(v -> listener.onOdvSuggestRequired("originStop"));
        hint = addText();
        hint.setTextColor(Color.RED);
        hint.setVisibility(View.GONE);
        Button addToCart = new Button(context);
        addToCart.setId(R.id.mentzticketing_add_to_cart);
        addToCart.setText(R.string.mentzticketing_addtocart);
        addToCart.setOnClickListener(v -> addToCart());
        addView(addToCart);
    }

    private TextView addText()
    {
        TextView text = new TextView(getContext());
        addView(text);
        return text;
    }

    public void setProductViewListener(MentzTicketingProductViewListener listener)
    {
        this.listener = listener;
    }

    public void setProduct(MentzTicketingParentProduct product)
    {
        this.product = product;
        title.setText(product.getName());
        description.setText(product.getDescription());
        variants.removeAllViews();
        for (int i = 0; i < product.getChildren().size(); i++)
        {
            RadioButton variant = new RadioButton(getContext());
            // The id i+1 encodes index i, and addToCart subtracts 1 to get the variant back. The
            // third variant has id 3 and index 2.
            variant.setId(i + 1);
            variant.setText(label(product.getChildren().get(i)));
            variants.addView(variant);
        }
        // Preselects the first variant. If the product has no children, nothing is checked.
        variants.check(1);
        showOptions();
    }

    /** The product with the given variant chosen and the given options filled in. */
    public void setProductData(MentzTicketingProductData productData)
    {
        setProduct(productData.getProduct());
        // putAll adds to the values already in options; it does not replace them.
        options.putAll(productData.getCustomOptions());
        for (int i = 0; i < product.getChildren().size(); i++)
        {
            // If no child has the given sku, the first variant stays checked. If several match,
            // the last one wins.
            if (product.getChildren().get(i).getSku().equals(productData.getChildSku()))
            {
                variants.check(i + 1);
            }
        }
        showOptions();
    }

    public void setOriginStop(Odv stop)
    {
        options.put("originStop", stop.getNameWithoutPlatform());
        showOptions();
    }

    private String label(MentzTicketingChildProduct variant)
    {
        if (product.getCreditProductInfo() != null)
        {
            // For a credit product the amount is the variant's credit cost, shown in the unit of
            // the charge key.
            return variant.getName() + " – " + MentzTicketingBalanceView.credits(getContext(), product.getCreditProductInfo().getChargeSKU(), variant.getNumCredits());
        }
        String code = AppConfig.getInstance().Ticket_CurrencyCode;
        // Symbol position and separators follow the device's default locale. The currency comes
        // from the config, with EUR when none is set.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(code == null ? "EUR" : code));
        return variant.getName() + " – " + format.format(variant.getPrice());
    }

    private boolean asks(String option)
    {
        for (MentzTicketingCustomOption asked : product.getCustomOptions())
        {
            if (asked.getName().equals(option))
            {
                return true;
            }
        }
        return false;
    }

    private void showOptions()
    {
        StringBuilder given = new StringBuilder();
        // Only the zones are listed as given options, always zoneFrom before zoneTo.
        for (String zone : new String[] {"zoneFrom", "zoneTo"})
        {
            if (options.containsKey(zone))
            {
                int template = zone.equals("zoneFrom") ? R.string.mentzticketing_zoneFrom : R.string.mentzticketing_zoneTo;
                given.append(given.length() > 0 ? "\n" : "").append(getContext().getString(template).replace("{$}", options.get(zone)));
            }
        }
        givenOptions.setText(given);
        givenOptions.setVisibility(given.length() > 0 ? View.VISIBLE : View.GONE);
        // The origin-stop line appears only when the product asks for originStop, even if a stop
        // is already stored.
        originStop.setVisibility(asks("originStop") ? View.VISIBLE : View.GONE);
        originStop.setText(options.containsKey("originStop")
                ? getContext().getString(R.string.mentzticketing_originStop).replace("{$}", options.get("originStop"))
                : getContext().getString(R.string.mentzticketing_chooseoriginstop));
    }

    private void addToCart()
    {
        for (MentzTicketingCustomOption asked : product.getCustomOptions())
        {
            // validFrom is exempt because it is filled in below rather than chosen here. The first
            // missing required option stops the add and shows that option's title.
            if (asked.isRequired() && !asked.getName().equals("validFrom") && !options.containsKey(asked.getName()))
            {
                hint.setText(getContext().getString(R.string.mentzticketing_hint_requiredoption).replace("{$}", asked.getTitle()));
                hint.setVisibility(View.VISIBLE);
                return;
            }
        }
        hint.setVisibility(View.GONE);
        // The checked id minus one gives the variant's index, and the quantity is always 1.
        MentzTicketingShoppingCartItem item = new MentzTicketingShoppingCartItem(product.getChildren().get(variants.getCheckedRadioButtonId() - 1), 1);
        // Every collected option is copied, including ones this product does not ask for.
        item.getCustomOptions().putAll(options);
        if (asks("validFrom"))
        {
            // This runs after the copy, so it replaces any validFrom that came from options.
            item.addCustomOption("validFrom", "-1");
        }
        listener.onAddToCart(item);
    }
}
