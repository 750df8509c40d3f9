/*
 * Shows the shopping-cart items passed in through the fragment arguments, lets a signed-in user
 * accept the terms and buy them, and reacts to the outcome through ticketing-manager callbacks.
 * onCreateView reads the items, wires the views in initLayout and builds one block per item in
 * fillContent. onResume then calls updateCreditInfo and, only when that returns true,
 * updatePaymentMethod. Four listener fields are swapped onto the purchase button depending on
 * sign-in state and, for credit products, on whether the user's balance covers the cart. Each
 * purchase listener first runs preparePurchase, and most manager callbacks post their view work
 * through runOnUiThread.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.dialogFragments.LoginDialog;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.mentzticketing.MentzTicketingCreditShoppingCartItem;
import com.ixvatro.efa.mentzticketing.MentzTicketingDateTypeHelper;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingUserData;
import com.ixvatro.efa.mentzticketing.requests.AbstractMentzTicketingRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingChangePaymentMethodRequest;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MentzTicketingConfirmationFragment extends AbstractMentzTicketingFragment
{
    /**
     * Tag this page sets as its sectionTag; the same value is sent as PARAMETER_PAGE_TAG when the
     * page removes itself after a purchase or an ineligible account.
     */
    public static final String TAB_TAG = "mentzticketingconfirm";
    /**
     * Inflated once in onCreateView and kept across view recreations, so returning to this page
     * reuses the filled layout instead of rebuilding it.
     */
    private LinearLayout rootView;
    private static final String LOG_TAG = "MentzTicketingConfirmationFragment";

    private Toolbar toolbar;
    private LinearLayout ticketinfoLayout;
    private LinearLayout creditInfoLayout;
    private LinearLayout paymentMethodLayout;
    private LinearLayout agbLayout;
    /**
     * These two are reassigned for each cart item in fillContent, so after the loop they point at
     * the last item's views; updateCreditInfo rewrites exactly those views for credit products.
     */
    private TextView ticketNameTextView;
    private TextView ticketPriceTextView;
    private TextView requiredCreditsTextView;
    private TextView userCreditsTextView;
    private TextView creditInfoHint;
    private TextView paymentMethodLabel;
    private TextView paymentMethodValue;
    private Button purchaseButton;
    private CheckBox agbCheckbox;
    /**
     * Assigned only in updateCreditInfo's short-balance branch, which is also the only place the
     * charge listener that reads it is installed.
     */
    private MentzTicketingShoppingCartItem chargeCreditsItem;
    /**
     * Cart read from the "ShoppingCartItems" argument; list-based methods iterate all of it, while
     * credit redemption uses only its first element.
     */
    private ArrayList<MentzTicketingShoppingCartItem> items;

    /**
     * Handler for a signed-in user without a credit product: buys the whole cart once
     * preparePurchase passes.
     */
    private View.OnClickListener defaultPurchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if(preparePurchase())
            {
                purchaseTickets();
            }
        }
    };

    /**
     * Installed when the credit balance is too low; it buys the computed number of credit packs,
     * and onCreditCharged then goes on to redeem the credit ticket.
     */
    private View.OnClickListener chargeCreditPurchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if(preparePurchase())
            {
               chargeCredits();
            }
        }
    };

    /**
     * Installed while signed out; it only opens the login dialog, and a successful sign-in arrives
     * in onSignIn, which rebuilds the page.
     */
    private View.OnClickListener signInPurchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            hideProgressDialog();
            showLoginDialog();
        }
    };

    /**
     * Installed when the balance covers the required credits; it redeems credits for the first
     * cart item.
     */
    private View.OnClickListener useCreditPurchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
           if(preparePurchase())
           {
               purchaseCreditTicket();
           }
        }
    };


    /**
     * No-argument constructor that Android uses when it recreates a fragment; it still has to set
     * sectionTag.
     */
    public MentzTicketingConfirmationFragment()
    {
        sectionTag = TAB_TAG;
    }

    /**
     * Takes the controller that later receives this page's navigation commands through
     * getAppFragmentController.
     */
    public MentzTicketingConfirmationFragment(AppFragmentController controller)
    {
        super(controller);
        sectionTag = TAB_TAG;
    }

    /**
     * Hides the keyboard for this page's window; any exception, for example when the fragment has
     * no activity or rootView is not yet inflated, is swallowed, so callers need not check
     * lifecycle state first.
     */
    @Override
    public void closeSoftKeyboard()
    {
        try
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Must run after rootView is inflated, since every child view is looked up there; only the
     * toolbar comes from the activity. It wires click handlers but leaves the item content to
     * fillContent.
     */
    private void initLayout(LayoutInflater inflater)
    {
        super.initLayout();
        this.toolbar = (Toolbar) this.getActivity().findViewById(R.id.main_toolbar);

        ticketinfoLayout = (LinearLayout)rootView.findViewById(R.id.ticket_info_layout);

        creditInfoLayout = (LinearLayout)rootView.findViewById(R.id.creditinfo_layout);

        requiredCreditsTextView = (TextView)rootView.findViewById(R.id.requiredcredits_textview);
        userCreditsTextView = (TextView)rootView.findViewById(R.id.usercredits_textview);
        creditInfoHint = (TextView) rootView.findViewById(R.id.creditinfo_hint);

        paymentMethodLayout = (LinearLayout)rootView.findViewById(R.id.paymentmethod_layout);
        // Tapping the payment method row requests a new payment page URL with the session token,
        // then opens that URL in a web view page.
        paymentMethodLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Start Logpay
                showProgressDialog();
                new MentzTicketingChangePaymentMethodRequest(ticketingManager.getToken(), new AbstractMentzTicketingRequest.MentzTicketingRequestListener()
                {
                    @Override
                    public void onRequestFailed(final AbstractMentzTicketingRequest request)
                    {
                        // Both outcomes hand dialog and navigation work to the main thread through
                        // runOnUiThread before touching any view.
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                hideProgressDialog();
                                showInformationDialog(request.createMentzTicketingError().getMessage());
                            }
                        });
                    }
                    @Override
                    public void onRequestFinished(final AbstractMentzTicketingRequest request)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                hideProgressDialog();
                                // The cast holds because this listener is only ever registered on
                                // a MentzTicketingChangePaymentMethodRequest, as created just
                                // above.
                                String url = ((MentzTicketingChangePaymentMethodRequest)request).getLogPayURL();
                                MentzTicketingWebViewFragment registrationFragment = new MentzTicketingWebViewFragment(getAppFragmentController());
                                Bundle bundle = new Bundle();
                                // The web view page receives the flow name and the URL under these
                                // two argument keys.
                                bundle.putString("Action", "ChangePaymentMethod");
                                bundle.putString("URL", url);
                                Command cmd = new Command("SHOW_LOWER_PAGE");
                                cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                                cmd.setParameter("PARAMETER_PAGE", registrationFragment);
                                cmd.setParameter("PARAMETER_PAGE_ARGUMENTS", bundle);
                                getAppFragmentController().onCommandTriggered(MentzTicketingConfirmationFragment.this, cmd);
                            }
                        });
                    }
                }).request();
            }
        });
        paymentMethodLabel = (TextView)rootView.findViewById(R.id.paymentmethod_label);
        paymentMethodValue = (TextView)rootView.findViewById(R.id.paymentmethod_value);

        agbCheckbox = (CheckBox)rootView.findViewById(R.id.agb_checkbox);
        // fillContent disables the button for a signed-in user, so checking the terms box is what
        // first enables it; unchecking disables it again.
        agbCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                purchaseButton.setEnabled(isChecked);
            }
        });
        agbLayout = (LinearLayout)rootView.findViewById(R.id.agb_layout);
        agbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the configured terms URL in an external app through an implicit VIEW
                // intent.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getInstance().MentzTicketing_AGBUrl));
                startActivity(browserIntent);

            }
        });
        // Looked up last, but the checkbox listener above reads it only when the box changes, by
        // which time this field is set.
        purchaseButton = (Button)rootView.findViewById(R.id.purchase_button);

     }
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // A fragment's view can be requested again after it returns from the back stack; a
        // non-null rootView means content was already built, so inflation, argument reading and
        // fillContent run only once.
        if(rootView == null) 
        {
			// Inflated with a null parent; the framework attaches the returned view to container.
			rootView = (LinearLayout)inflater.inflate(R.layout.fragment_mentzticketingconfirmation, null, false);
            // The unchecked cast relies on the caller storing an ArrayList of cart items under
            // this key; a missing argument bundle throws here.
            this.items = (ArrayList<MentzTicketingShoppingCartItem>)getArguments().getSerializable("ShoppingCartItems");
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.mentzticketing_confirmation_title);
			initLayout(inflater);
            fillContent();
		}
		else
		{
            // On later calls only the shared toolbar container is emptied and the kept layout is
            // returned unchanged.
            LinearLayout toolbarcontainer = (LinearLayout) this.getActivity().findViewById(R.id.toolbar_container);
			toolbarcontainer.removeAllViews();
		}
        // Runs on both paths so the app bar stays fixed every time this page is shown.
        changeAppBarScrollability(false);
		return rootView;
	}

	/**
	 * Gatekeeper for each purchase path: returns true only when the terms box is checked, the user
	 * is signed in and the user data reports purchasing allowed, leaving the progress dialog up
	 * for the purchase itself. Every other path returns false. The button is disabled first so
	 * further taps are ignored while the check runs, and it is re-enabled on the terms and sign-in
	 * failures.
	 */
	private boolean preparePurchase()
    {
        boolean result = true;

        purchaseButton.setEnabled(false);

        if(agbCheckbox.isChecked())
        {
            if(ticketingManager.isSignedIn())
            {
                // Purchase
                if(!isProgressDialogRunning())
                {
                    // Shown only when no dialog is running, so a dialog already open from an
                    // earlier step is kept instead of a second one being stacked.
                    showProgressDialog(false);
                }
                // Called with true here and with false in updatePaymentMethod; a null result falls
                // through to the final return false.
                MentzTicketingUserData userData = ticketingManager.getUserData(true);
                if(userData != null)
                {
                    if(userData.isEligibleToPurchase())
                    {
                        return result;
                    }
                    else
                    {
                        hideProgressDialog();
                        // An ineligible account cannot buy; after the message the product and
                        // confirmation pages are removed and the main ticketing page is shown, the
                        // same navigation updatePaymentMethod uses for a blocked account.
                        showInformationDialog(I18n.get("MentzTicketing.Error.LOGPAYSTATE_INACTIVE"), new InformationDialogListener()
                        {
                            @Override
                            public void onInformationDialogDismissed()
                            {
                                Command cmd = new Command("COMMAND_REMOVE_FRAGMENT");
                                cmd.setParameter("PARAMETER_PAGE_TAG", "mentzticketingproduct");
                                getAppFragmentController().onCommandTriggered(MentzTicketingConfirmationFragment.this, cmd);

                                cmd = new Command("COMMAND_REMOVE_FRAGMENT");
                                cmd.setParameter("PARAMETER_PAGE_TAG", MentzTicketingConfirmationFragment.TAB_TAG);
                                getAppFragmentController().onCommandTriggered(MentzTicketingConfirmationFragment.this, cmd);

                                cmd = new Command("SHOW_PAGE");
                                cmd.setParameter("PARAMETER_PAGE_TAG", "mentzticketing");
                                getAppFragmentController().onCommandTriggered(MentzTicketingConfirmationFragment.this, cmd);

                                // Re-enabled after navigating away, because preparePurchase
                                // disabled it at the start.
                                purchaseButton.setEnabled(true);
                            }
                        });
                    }
                }

            }
            else
            {
                // Signed out: any dialog is hidden and login is offered instead of a purchase;
                // onSignIn later rebuilds the page.
                hideProgressDialog();
                showLoginDialog();
                purchaseButton.setEnabled(true);
            }
        }
        else
        {
            hideProgressDialog();
            showInformationDialog(I18n.get("MentzTicketing.Hint.ConfirmTerms"));
            purchaseButton.setEnabled(true);
        }

        // Reached by every branch except the eligible one, which has already returned.
        result = false;

        return result;
    }
    /**
     * chargeCreditsItem is only assigned in updateCreditInfo's short-balance branch, which is also
     * where the listener that calls this is installed.
     */
    private void chargeCredits()
    {
        ticketingManager.chargeCredits(chargeCreditsItem);
    }

    /**
     * Redeems credits for the first cart item only; onCreditCharged also ends here after a top-up.
     */
    private void purchaseCreditTicket()
    {
        ticketingManager.purchaseCreditTicket(items.get(0));
    }

    /**
     * Sends the whole cart to the manager in one call.
     */
    private void purchaseTickets()
    {
        ticketingManager.purchaseTickets(items);
    }

    /**
     * Rebuilds the ticket list from items and sets the purchase button for the current sign-in
     * state; onSignIn calls it again, which is why the layout is emptied first. The running total
     * is price times quantity summed over the cart, e.g. 2.80 × 2 + 1.50 × 1 = 7.10, and is shown
     * on the button in the configured currency.
     */
    private void fillContent()
    {
        ticketinfoLayout.removeAllViews();
        // Default-locale currency format with the configured currency code, falling back to EUR
        // when none is set; an unknown code makes Currency.getInstance throw.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
        if(currencyCode == null)
        {
            currencyCode = "EUR";
        }
        Currency cur = Currency.getInstance(currencyCode);
        formatter.setCurrency(cur);

        // itemIndex only decides whether a divider precedes the item.
        int itemIndex = 0;
        float completePrice = 0;
        for(MentzTicketingShoppingCartItem item : items) {
            completePrice +=(item.getPrice()*item.getQuantity());

            // A 1 dp divider goes between items, never before the first one; applyDimension
            // converts the dp value to pixels for the screen density.
            if(itemIndex > 0)
            {
                float separatorHeight =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics());
                LinearLayout.LayoutParams lpseparator = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) separatorHeight);
                final LinearLayout seperatorLayout = new LinearLayout(getContext());
                seperatorLayout.setLayoutParams(lpseparator);
                seperatorLayout.setBackgroundColor(Color.parseColor("#ffbfbfbf"));
                ticketinfoLayout.addView(seperatorLayout);
            }

            LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final LinearLayout itemLayout = new LinearLayout(getContext());
            itemLayout.setLayoutParams(itemLayoutParams);
            itemLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams nameAndPriceLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final LinearLayout nameAndPriceLayout = new LinearLayout(getContext());
            nameAndPriceLayout.setLayoutParams(nameAndPriceLayoutParams);
            nameAndPriceLayout.setOrientation(LinearLayout.HORIZONTAL);


            // Weight 1 lets the name take the remaining width, which pushes the price view to the
            // right edge of the row.
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.weight = 1.0f;
            ticketNameTextView = new TextView(getContext());
            ticketNameTextView.setLayoutParams(lparams);
            ticketNameTextView.setTypeface(Typeface.DEFAULT_BOLD);
            ticketNameTextView.setText(item.getName());

            nameAndPriceLayout.addView(ticketNameTextView);

            lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            ticketPriceTextView = new TextView(getContext());
            ticketPriceTextView.setTypeface(Typeface.DEFAULT_BOLD);

            ticketPriceTextView.setLayoutParams(lparams);
            // Items whose parent product has a charge SKU show no price here, since
            // updateCreditInfo later blanks this view or fills it with the top-up price; items
            // priced zero or below also hide it.
            if(item.getChildProduct().getParentProduct().getCreditProductInfo() != null && item.getChildProduct().getParentProduct().getCreditProductInfo().getChargeSKU() != null )
            {
                ticketPriceTextView.setVisibility(View.GONE);
            }
            else if(item.getPrice() > 0.f)
            {
                ticketPriceTextView.setText(formatter.format(item.getPrice()));
            }
            else
            {
                ticketPriceTextView.setVisibility(View.GONE);
            }

            nameAndPriceLayout.addView(ticketPriceTextView);
            itemLayout.addView(nameAndPriceLayout);

            ticketinfoLayout.addView(itemLayout);

            // Each optional custom option adds one line below the item, filling the {$}
            // placeholder of its string resource.
            if(item.getCustomOptions().containsKey("zoneFrom"))
            {
                TextView zoneFrom = new TextView(getContext());
                String zone = (String)item.getCustomOptions().get("zoneFrom");
                String text = getResources().getString(R.string.mentzticketing_zoneFrom);
                text = text.replace("{$}",zone);
                zoneFrom.setText(text);
                ticketinfoLayout.addView(zoneFrom);

            }
            if(item.getCustomOptions().containsKey("zoneTo"))
            {
                TextView zoneTo = new TextView(getContext());
                String zone = (String)item.getCustomOptions().get("zoneTo");
                String text = getResources().getString(R.string.mentzticketing_zoneTo);
                text = text.replace("{$}",zone);
                zoneTo.setText(text);
                ticketinfoLayout.addView(zoneTo);
            }
            if(item.getCustomOptions().containsKey("originStop"))
            {
                TextView originstop = new TextView(getContext());
                String stop = (String)item.getCustomOptions().get("originStop");
                // Values containing '#' are shown as second part, comma, first part, e.g. "A#B"
                // becomes "B, A"; parts beyond two are dropped and values without '#' are shown
                // unchanged.
                String[] split = stop.split("#");
                if(split.length > 1)
                {
                    stop = split[1] +", "  + split[0];
                }
                String text = getResources().getString(R.string.mentzticketing_originStop);
                text = text.replace("{$}",stop);
                originstop.setText(text);
                ticketinfoLayout.addView(originstop);
            }
            if(item.getCustomOptions().containsKey("validFrom"))
            {
                String text = getResources().getString(R.string.mentzticketing_validFrom);
                try
                {
                    Date d = null;
                    String validFromText = (String)item.getCustomOptions().get("validFrom");
                    // "-1" stands for starting now: the item is rewritten with the current time,
                    // and a matching validUntil is computed and stored, so the validUntil block
                    // below displays it too.
                    if("-1".equals(validFromText))
                    {
                        d = new Date(MentzTicketingManager.nowTimeStamp());
                        // Writing the resolved time back into the item means the item later passed
                        // to the purchase calls carries a concrete start time instead of "-1".
                        item.addCustomOption("validFrom", MentzTicketingManager.getTicketingSystemDateTimeFormat().format(d));

                        // The stored value is formatted and parsed again to classify the start
                        // day; on Saturdays, Sundays or holidays the weekend validity replaces the
                        // normal one, but only when it is non-zero.
                        MentzTicketingDateTypeHelper.MentzTicketingDateType type  = MentzTicketingDateTypeHelper.getInstance(getContext()).getDateType(MentzTicketingManager.getTicketingSystemDateTimeFormat().parse((String)item.getCustomOptions().get("validFrom")));
                        int validityMinutes = item.getChildProduct().getValidityMinutes();
                        if(item.getChildProduct().getValidityMinutesWeekend() != 0 && (type == MentzTicketingDateTypeHelper.MentzTicketingDateType.SUNDAY_OR_HOLIDAY || type == MentzTicketingDateTypeHelper.MentzTicketingDateType.SATURDAY))
                        {
                            // Use weekend validity minutes
                            validityMinutes = item.getChildProduct().getValidityMinutesWeekend();
                        }
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(d);

                        // End time is start plus validity in minutes, e.g. a 10:15 start with 90
                        // minutes gives 11:45.
                        cal.add(Calendar.MINUTE, validityMinutes);
                        item.addCustomOption("validUntil", MentzTicketingManager.getTicketingSystemDateTimeFormat().format(cal.getTime()));
                    }
                    else
                    {
                        // Any other value is parsed with the ticketing system date-time format; a
                        // ParseException drops to the raw-string fallback below.
                        d = MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(validFromText);
                    }

                    if(d != null)
                    {
                        // Builds the short locale date pattern with a four-digit year plus 24-hour
                        // time, e.g. "M/d/yy" becomes "M/d/yyyy HH:mm"; the cast assumes the
                        // default DateFormat is a SimpleDateFormat.
                        String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toLocalizedPattern();

                        if (! pattern.contains("yyyy") && pattern.contains("yy")) {
                            // Show a four-digit year
                            pattern = pattern.replace("yy", "yyyy");
                        }

                        pattern += " HH:mm";
                        SimpleDateFormat pretty = new SimpleDateFormat(pattern);
                        // Displayed in the configured ticketing system time zone rather than the
                        // device zone.
                        pretty.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);

                        text = text.replace("{$}", pretty.format(d));
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    // When the stored value does not parse, the raw string is shown instead.
                    text = text.replace("{$}",(String)item.getCustomOptions().get("validFrom"));
                }
                TextView validFromTextView = new TextView(getContext());
                validFromTextView.setText(text);
                ticketinfoLayout.addView(validFromTextView);

            }
            // Same display rules as validFrom; this also shows a validUntil that was just computed
            // for a "-1" start.
            if(item.getCustomOptions().containsKey("validUntil"))
            {
                String text = getResources().getString(R.string.mentzticketing_validUntil);
                try
                {
                    Date d = MentzTicketingManager.getTicketingSystemDateTimeFormat().parse((String)item.getCustomOptions().get("validUntil"));
                    String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toLocalizedPattern();

                    if (! pattern.contains("yyyy") && pattern.contains("yy")) {
                        // Show a four-digit year
                        pattern = pattern.replace("yy", "yyyy");
                    }

                    pattern += " HH:mm";

                    SimpleDateFormat pretty = new SimpleDateFormat(pattern);
                    pretty.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);

                    text = text.replace("{$}", pretty.format(d));

                } catch (ParseException e) {
                    e.printStackTrace();
                    text = text.replace("{$}",(String)item.getCustomOptions().get("validUntil"));
                }
                TextView validUntilTextView = new TextView(getContext());
                validUntilTextView.setText(text);
                ticketinfoLayout.addView(validUntilTextView);
            }
            if(item.getCustomOptions().containsKey("ticketHolder"))
            {
                // Format: name#title#birthdate
                String[] split = ((String)item.getCustomOptions().get("ticketHolder")).split("#");
                // Builds "title name, birthdate" from the '#'-separated parts; the title text
                // comes from a string resource named after the second part.
                String text = "";
                if(split.length > 1)
                {
                    text += getContext().getResources().getString(getContext().getResources().getIdentifier("mentzticketing_title_" + split[1], "string", getContext().getPackageName()));
                    text += " ";
                }
                // The name is always the first part, so a value without '#' shows only the name.
                text += split[0];

                if(split.length > 2)
                {
                    Date d = null;
                    try {
                        // The birth date is parsed with the date-only system format and shown as a
                        // short locale date in the system time zone; an unparsable value is
                        // appended as it is.
                        d = MentzTicketingManager.getTicketingSystemDateFormat().parse(split[2]);

                        DateFormat birthDateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
                        birthDateFormat.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);

                        text += ", " + birthDateFormat.format(d);
                    } catch (ParseException e) {
                        text += ", " + split[2];
                    }

                }

                String ticketHolderText = getResources().getString(R.string.mentzticketing_ticketHolder);
                ticketHolderText = ticketHolderText.replace("{$}", text);

                TextView ticketHolderTextView = new TextView(getContext());
                ticketHolderTextView.setText(ticketHolderText);
                ticketinfoLayout.addView(ticketHolderTextView);
            }

            itemIndex++;
        }


        // Signed-out users get an enabled sign-in button and no terms row; signed-in users see the
        // terms row and the total price, with the button disabled until the terms box is checked.
        if(!ticketingManager.isSignedIn())
        {
            agbLayout.setVisibility(View.GONE);
            purchaseButton.setText(R.string.mentzticketing_signin);
            purchaseButton.setEnabled(true);
            purchaseButton.setOnClickListener(signInPurchaseClickListener);
        }
        else
        {
            agbLayout.setVisibility(View.VISIBLE);
            purchaseButton.setEnabled(false);
            String text = getResources().getString(R.string.mentzticketing_purchasebutton_template);
            text = text.replace("{$}", formatter.format(completePrice));
            purchaseButton.setText(text);
            purchaseButton.setOnClickListener(defaultPurchaseClickListener);
        }

    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	public boolean onBackClick()
	{
		return super.onBackClick();
	}

    @Override
    public void onFragmentChanged()
    {
        // Hides the keyboard whenever the controller reports a page change.
        super.onFragmentChanged();
        closeSoftKeyboard();
    }

	@Override
  	public boolean onOptionsItemSelected(MenuItem item)
  	{

        // Any menu item is treated as a back press; returning false leaves the event unconsumed.
        this.getActivity().onBackPressed();
  		return false;
  	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

    /**
     * Continues the top-up flow started by chargeCreditPurchaseClickListener: the purchase checks
     * run again on the main thread, then credits are redeemed for the first cart item.
     */
    @Override
    public void onCreditCharged()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(preparePurchase())
                {
                    purchaseCreditTicket();
                }
            }
        });
    }

    @Override
    public void onSignIn(String username)
    {
        // Refreshes the whole page on the main thread in this order: fillContent, the payment
        // method, then the credit info. The credit step runs last because it overrides the button
        // that fillContent set for credit products. The login dialog is closed if one is open.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                fillContent();
                updatePaymentMethod();
                updateCreditInfo();
                if (loginDialog != null)
                {
                    loginDialog.dismiss();
                }
            }
        });
    }

    /**
     * This page does not react to sign-out, order lists or product lists.
     */
    @Override
    public void onSignOut()
    {

    }

    @Override
    public void onOrderListLoaded(List<MentzTicketingPurchasedTicket> tickets)
    {

    }

    @Override
    public void onProductListLoaded(Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> productsByCategory)
    {

    }

    @Override
    public void onPurchaseCompleted()
    {
        // On success the product and confirmation pages are removed and the main ticketing page is
        // shown with its order tab selected through the SelectedTab argument.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideProgressDialog();

                Command cmd = new Command("COMMAND_REMOVE_FRAGMENT");
                cmd.setParameter("PARAMETER_PAGE_TAG", "mentzticketingproduct");
                getAppFragmentController().onCommandTriggered(MentzTicketingConfirmationFragment.this, cmd);

                cmd = new Command("COMMAND_REMOVE_FRAGMENT");
                cmd.setParameter("PARAMETER_PAGE_TAG", MentzTicketingConfirmationFragment.TAB_TAG);
                getAppFragmentController().onCommandTriggered(MentzTicketingConfirmationFragment.this, cmd);

                //ticketing fragment anzeigen
                cmd = new Command("SHOW_PAGE");
                cmd.setParameter("PARAMETER_PAGE_TAG", "mentzticketing");
                Bundle args = new Bundle();
                args.putString("SelectedTab", "OrderTab");
                cmd.setParameter("PARAMETER_PAGE_ARGUMENTS", args);
                getAppFragmentController().onCommandTriggered(MentzTicketingConfirmationFragment.this, cmd);
            }
        });
    }

    @Override
    public void onTicketingError(final MentzTicketingError error)
    {
        if(error.getProcess() == MentzTicketingError.Process.SIGNIN)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    loginDialog.setDialogState(LoginDialog.IDLE_STATE, error.getMessage());
                }
            });
        }
        else if(error.getProcess() == MentzTicketingError.Process.GETUSERCREDIT && error.getErrorType() != MentzTicketingError.ErrorType.AUTHORIZATION)
        {
            showInformationDialog(I18n.get("MentzTicketing.Error.ConfirmationFragment.GETUSERCREDIT"), new InformationDialogListener() {
                @Override
                public void onInformationDialogDismissed() {
                    // The button is disabled before going back so no purchase can start while the
                    // page closes.
                    purchaseButton.setEnabled(false);
                    getActivity().onBackPressed();
                }
            });
        }
        else
        {


            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hideProgressDialog();
                    showInformationDialog(error.getMessage(), new InformationDialogListener()
                    {
                        @Override
                        public void onInformationDialogDismissed()
                        {
                            // Reloading credit info also resets the button text and listener for
                            // credit products.
                            updateCreditInfo();
                        }
                    });

                    // Re-enabled because preparePurchase disabled it before the request that
                    // failed.
                    purchaseButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Runs on every return to the page. Without a network the button is disabled and the page
     * closes after the message. Otherwise credit info is refreshed, and the payment method only
     * when updateCreditInfo returns true: signed out, no credit product, or a balance that needs a
     * top-up.
     */
    @Override
	public void onResume()
	{
		super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.mentzticketing_confirmation_title);
        if(!GlobalDataManager.getInstance().isNetworkAvailable())
        {
            this.purchaseButton.setEnabled(false);
            showInformationDialog(I18n.get("MentzTicketing.Error.NO_NETWORK"), new InformationDialogListener() {
                @Override
                public void onInformationDialogDismissed() {
                    getActivity().onBackPressed();
                }
            });
        }
        else
        {
            if(updateCreditInfo())
            {
                updatePaymentMethod();
            }
        }
	}

    /**
     * Returns false when the credit lookup lacks the cart's SKU, or when the balance already
     * covers the cart and no payment is due. Returns true for signed-out users, carts without
     * credit products and balances that need a top-up. onResume uses this to decide whether to
     * update the payment method row.
     */
    private boolean updateCreditInfo()
    {
        boolean result = true;

        if(!ticketingManager.isSignedIn())
        {
            purchaseButton.setText(R.string.mentzticketing_signin);
        }
        else
        {
            String creditSku = null;
            // If several items carry a charge SKU, the last one found is used.
            for (MentzTicketingShoppingCartItem item : items)
            {
                if (item.getChildProduct().getParentProduct().getCreditProductInfo() != null && item.getChildProduct().getParentProduct().getCreditProductInfo().getChargeSKU() != null)
                {
                    creditSku = item.getChildProduct().getParentProduct().getCreditProductInfo().getChargeSKU();
                }
            }
            if (creditSku != null)
            {
                final String finalCreditSku = creditSku;
                Map<String, Integer> userCreditInfo = ticketingManager.getUserCredits();
                // Without a balance for this SKU no credit numbers can be shown, so the page shows
                // the error, disables the button and goes back.
                if(!userCreditInfo.containsKey(finalCreditSku))
                {
                    showInformationDialog(I18n.get("MentzTicketing.Error.ConfirmationFragment.GETUSERCREDIT"), new InformationDialogListener()
                    {
                        @Override
                        public void onInformationDialogDismissed()
                        {
                            purchaseButton.setEnabled(false);
                            getActivity().onBackPressed();
                        }
                    });

                    return false;
                }

                NumberFormat formatter = NumberFormat.getCurrencyInstance();
                String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
                if(currencyCode == null)
                {
                    currencyCode = "EUR";
                }
                Currency cur = Currency.getInstance(currencyCode);
                formatter.setCurrency(cur);

                int requiredCredits = 0;
                final int availableCredits = userCreditInfo.get(finalCreditSku);
                MentzTicketingParentProduct creditProduct = null;
                // Required credits add up each credit item's credit count without multiplying by
                // quantity; creditProduct ends as the last credit item's parent product.
                for (MentzTicketingShoppingCartItem item : items)
                {
                    if (item.getChildProduct().getParentProduct().getCreditProductInfo() != null && item.getChildProduct().getParentProduct().getCreditProductInfo().getChargeSKU() != null)
                    {
                        creditProduct = item.getChildProduct().getParentProduct();
                        requiredCredits += item.getChildProduct().getNumCredits();
                    }
                }

                final MentzTicketingParentProduct finalCreditProduct = creditProduct;
                final int finalRequiredCredits = requiredCredits;
                // Zero or more means the balance covers the cart, e.g. 12 available and 10
                // required leave 2.
                final int creditDifference = availableCredits - requiredCredits;
                // View updates are posted to the main thread, while the return value below is
                // decided from the same difference right away.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String template = getResources().getString(com.ixvatro.common.R.string.mentzticketing_requiredCredit);
                        template = template.replace("{$}", String.valueOf(finalRequiredCredits));
                        requiredCreditsTextView.setText(template);
                        template = getResources().getString(com.ixvatro.common.R.string.mentzticketing_userCredit);
                        template = template.replace("{$}", String.valueOf(availableCredits));
                        userCreditsTextView.setText(template);

                        if(creditDifference >= 0)
                        {
                            // With enough credits nothing is charged, so the price is blanked, the
                            // button becomes a validate button bound to the use-credit listener
                            // and the payment row is hidden.
                            ticketPriceTextView.setText("");
                            creditInfoHint.setText(R.string.mentzticketing_hint_creditenough);
                            purchaseButton.setText(R.string.mentzticketing_validate);
                            purchaseButton.setOnClickListener(useCreditPurchaseClickListener);
                            paymentMethodLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            // Not enough credits: offer to charge the missing amount
                            chargeCreditsItem = new MentzTicketingCreditShoppingCartItem(finalCreditProduct);
                            // Buys whole packs covering the shortfall, rounded up: with 3
                            // available, 10 required and 5 credits per pack the shortfall is 7,
                            // and ceil(7 / 5) = 2 packs.
                            chargeCreditsItem.setQuantity((int) Math.ceil((double) Math.abs(creditDifference) / finalCreditProduct.getCreditProductInfo().getNumberOfCreditsToAdd()));

                            // Top-up price is pack price times pack count, e.g. 2 packs at 5.00
                            // give 10.00, shown both in the price view and on the button.
                            float completePrice = (finalCreditProduct.getPrice()* chargeCreditsItem.getQuantity());
                            ticketPriceTextView.setText(formatter.format(completePrice));
                            ticketPriceTextView.setVisibility(View.VISIBLE);

                            // The name line comes from a single- or multi-pack template with
                            // $quantity$, $ticketname$ and $amountCredits$ placeholders. The
                            // amount part uses an optional resource named after the lowercased
                            // SKU.
                            String text="";
                            if(chargeCreditsItem.getQuantity() > 1)
                            {
                                text = getResources().getString(com.ixvatro.common.R.string.mentzticketing_confirmtemplate_multipurchase);

                            }
                            else
                            {
                                text = getResources().getString(com.ixvatro.common.R.string.mentzticketing_confirmtemplate_singlepurchase);
                            }
                            text = text.replace("$quantity$", String.valueOf(chargeCreditsItem.getQuantity()));
                            text = text.replace("$ticketname$", finalCreditProduct.getName());
                            int resID = getResources().getIdentifier("mentzticketing_unittemplate_" + finalCreditProduct.getCreditProductInfo().getChargeSKU().toLowerCase(), "string", getContext().getPackageName());
                            // getIdentifier returns 0 when no resource matches, in which case the
                            // amount placeholder is simply removed.
                            if(resID > 0)
                            {
                                String temp = " (" +getResources().getString(resID);
                                temp = temp.replace("{$}", String.valueOf(finalCreditProduct.getCreditProductInfo().getNumberOfCreditsToAdd()));
                                temp += ")";
                                text = text.replace("$amountCredits$", temp);
                            }
                            else
                            {
                                text = text.replace("$amountCredits$", "");
                            }
                            ticketNameTextView.setText(text);
                            creditInfoHint.setText(R.string.mentzticketing_hint_creditnotenough);

                            text = getResources().getString(R.string.mentzticketing_purchasebutton_template);
                            text = text.replace("{$}", formatter.format(completePrice));
                            purchaseButton.setText(text);
                            purchaseButton.setOnClickListener(chargeCreditPurchaseClickListener);
                        }
                        // The credit section is made visible in both cases once its numbers are
                        // filled in.
                        creditInfoLayout.setVisibility(View.VISIBLE);
                    }
                });

                // Enough credits: report false so onResume skips the payment method row, which the
                // posted runnable hides anyway.
                if(creditDifference >= 0)
                {
                    result = false;
                }
            }
        }

       return result;

    }

    /**
     * Shows or hides the payment method row from user data fetched with false. A positive error
     * code hides the row. Code 53 lets the page continue, and any other code shows the inactive
     * message and then navigates back to the main ticketing page.
     */
    private void updatePaymentMethod()
    {
        MentzTicketingUserData ud = ticketingManager.getUserData(false);
        if(ud != null)
        {
            if(ud.getLogpayErrorCode() > 0)
            {
                paymentMethodLayout.setVisibility(View.GONE);
                if(ud.getLogpayErrorCode() == 53)
                {
                    // Error 53: LogPay not started yet, purchasing is still allowed
                }
                else
                {
                    // Any other LogPay error is treated as a blocked account
                    showInformationDialog(I18n.get("MentzTicketing.Error.LOGPAYSTATE_INACTIVE"), new InformationDialogListener()
                    {
                        @Override
                        public void onInformationDialogDismissed()
                        {
                            //gehe zurück zum Ticketing Main hauptfragment und lösche das produkt oder confirmation fragment
                            Command cmd = new Command("COMMAND_REMOVE_FRAGMENT");
                            cmd.setParameter("PARAMETER_PAGE_TAG", "mentzticketingproduct");
                            getAppFragmentController().onCommandTriggered(MentzTicketingConfirmationFragment.this, cmd);

                            cmd = new Command("COMMAND_REMOVE_FRAGMENT");
                            cmd.setParameter("PARAMETER_PAGE_TAG", MentzTicketingConfirmationFragment.TAB_TAG);
                            getAppFragmentController().onCommandTriggered(MentzTicketingConfirmationFragment.this, cmd);

                            cmd = new Command("SHOW_PAGE");
                            cmd.setParameter("PARAMETER_PAGE_TAG", "mentzticketing");
                            getAppFragmentController().onCommandTriggered(MentzTicketingConfirmationFragment.this, cmd);
                        }
                    });
                }
            }
            else
            {
                //Logpay ist bereits gestartet und besteht keine sperre
                paymentMethodLayout.setVisibility(View.VISIBLE);

                if(paymentMethodLabel != null)
                {
                    String text = ud.getPaymentMethod();
                    // The label falls back to the raw method name when no string resource matches
                    // "mentzticketing_paymentmethod_" plus that name.
                    int resID = getContext().getResources().getIdentifier("mentzticketing_paymentmethod_" + ud.getPaymentMethod(), "string", getContext().getPackageName());
                    if(resID > 0)
                    {
                        text =getContext().getResources().getString(resID);
                    }
                    paymentMethodLabel.setText(text);
                }
                if(paymentMethodValue != null)
                {
                    // The provider's payment label is shown as it comes from the user data.
                    paymentMethodValue.setText(ud.getPaymentLabel());
                }
            }
        }
        else
        {
            // Without user data there is nothing to show, so the row stays hidden.
            paymentMethodLayout.setVisibility(View.GONE);
        }
    }
}
