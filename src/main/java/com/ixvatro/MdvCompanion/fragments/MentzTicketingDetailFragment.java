/*
 * Shows one purchased ticket. It takes a serialized order from the fragment arguments and fills
 * the layout from the order's custom options, the holder data, the Base64 barcode and the
 * description. onCreate builds the ticketing manager, and onCreateView inflates and fills the view
 * only the first time it is called. onResume starts the upcount view from the transaction time,
 * hides the QR code when the order is no longer valid and raises the window brightness; onPause
 * undoes the last two steps. The repurchase button turns the order back into product data and asks
 * the fragment controller to open the product fragment on the back stack.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.MentzTicketingProductData;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;
import com.ixvatro.efa.mentzticketing.views.MentzTicketingUpcountView;
import com.ixvatro.efa.mentzticketing.views.MentzTicketingVerificationView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;

public class MentzTicketingDetailFragment extends MdvFragment {
    private static final String LOG_TAG = "MentzTicketingDetailFragment";

    private Toolbar toolbar;

    private TextView idTop;
    private TextView productName;
    private TextView price;

    private TextView validFrom;
    private TextView validUntil;
    private TextView zoneFrom;
    private TextView zoneTo;
    private TextView ownerName;
    private TextView conditions; 
    private TextView purchasedTimestamp;
    private TextView locationInfoStop;
    private TextView locationInfoPlace;
    private ImageView qrcode;
    private Button repurchasebutton;
    private MentzTicketingManager ticketingManager;
    private MentzTicketingUpcountView upcountView;
    private MentzTicketingVerificationView verficationView;
    private AnimatorSet flipAnimation;

    private FrameLayout rootView;
    /**
     * Window brightness captured by setScreenBrightnessToMax and written back by
     * resetScreenBrightness; it stays 1.0f until the first capture.
     */
    private float originalScreenBrightness =1.0f;

    /**
     * Set by fillContent from the "Order" argument and read by the repurchase click, updateContent
     * and onResume; it is null if the argument was absent.
     */
    private MentzTicketingPurchasedTicket order;

    public MentzTicketingDetailFragment() {
        super();

        this.sectionTag="mentzticketingdetail";
    }

    public MentzTicketingDetailFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);

        this.sectionTag="mentzticketingdetail";
    }

    /**
     * Hides the keyboard for the window that holds rootView. Any exception, such as a
     * NullPointerException when there is no activity or no view yet, is swallowed, so the call
     * never throws.
     */
    public void closeSoftKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }


    /**
     * Must run after rootView has been inflated, because every lookup except the toolbar goes
     * through rootView; the toolbar comes from the activity instead.
     */
    private void initLayout(LayoutInflater inflater) {
        super.initLayout();
        toolbar = (Toolbar)getActivity().findViewById(R.id.main_toolbar);

        // id_top is looked up by name at runtime, so layouts without that id still work; idTop
        // then stays null, which fillContent checks before using it.
        int resID=this.getResources().getIdentifier("id_top","id",this.getContext().getPackageName());
        if(resID>0) {
            idTop=(TextView)rootView.findViewById(resID);
        }
        productName = (TextView) rootView.findViewById(R.id.productname);
        price = (TextView) rootView.findViewById(R.id.price);
        validFrom = (TextView) rootView.findViewById(R.id.valid_from);
        validUntil = (TextView) rootView.findViewById(R.id.valid_until);
        zoneFrom = (TextView) rootView.findViewById(R.id.zone_from);
        zoneTo = (TextView) rootView.findViewById(R.id.zone_to);
        locationInfoStop = (TextView) rootView.findViewById(R.id.locationinfo_stop);
        locationInfoPlace = (TextView) rootView.findViewById(R.id.locationinfo_place);
        qrcode = (ImageView)rootView.findViewById(R.id.qrcode);
        qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipQRCode();
            }
        });
        ownerName = (TextView) rootView.findViewById(R.id.ownername);
        conditions = (TextView) rootView.findViewById(R.id.conditions);
        purchasedTimestamp = (TextView) rootView.findViewById(R.id.purchase_timestamp);
        verficationView = (MentzTicketingVerificationView) rootView.findViewById(R.id.verificationview);
        upcountView = (MentzTicketingUpcountView) rootView.findViewById(R.id.upcount_layout);

        repurchasebutton=(Button)rootView.findViewById(R.id.repurchase_button);
        repurchasebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds the product fragment from the current order and flags it as a repurchase
                // through the "ProductData" and "isRepurchase" arguments.
                MentzTicketingProductData productData=ticketingManager.convertOrderToProductData(order);
                MentzTicketingProductFragment pf=new MentzTicketingProductFragment(getAppFragmentController());
                Bundle args=new Bundle();
                args.putSerializable("ProductData",productData);
                args.putBoolean("isRepurchase",true);
                pf.setArguments(args);

                // The controller shows the product fragment as the lower page and adds it to the
                // back stack, so pressing back returns to this detail screen.
                Command c = new Command("SHOW_LOWER_PAGE");
                c.setParameter("PARAMETER_PAGE", pf);
                c.setParameter("PARAMETER_ADD_TO_BACKSTACK",Boolean.valueOf(true));
                getAppFragmentController().onCommandTriggered(MentzTicketingDetailFragment.this, c);
            }
        });
    }

    /**
     * The animator is loaded once and cached; later taps reuse it. The camera distance is set only
     * on the first tap, as density times 8000, so a density of 2.0 gives 16000, which keeps the 3D
     * flip from looking distorted.
     */
    private void flipQRCode() {

        if(flipAnimation==null) {
            int distance = 8000;
            float scale = getResources().getDisplayMetrics().density * distance;
            qrcode.setCameraDistance(scale);

            flipAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
                    R.animator.flip);
        }
        flipAnimation.setTarget(qrcode);
        flipAnimation.start();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is created with the activity here and released in onDestroy, so it lives as
        // long as the fragment instance does.
        this.ticketingManager = new MentzTicketingManager(this.getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }


    /**
     * rootView is kept across view recreation, for example when returning from the back stack, so
     * inflation and fillContent run only once per instance. Later calls only clear the activity's
     * toolbar_container. Inflating with a null parent returns the layout root itself, which is
     * cast to FrameLayout.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(rootView==null) {
            this.rootView = (FrameLayout) inflater.inflate(R.layout.fragment_mentzticketingdetail, null, false);
            this.initLayout(inflater);
            fillContent();
        } else {
            ((LinearLayout)getActivity().findViewById(R.id.toolbar_container)).removeAllViews();
        }
        return rootView;
    }

    private void fillContent(){
        // getArguments() must be non-null here or this throws. A null order leaves every field in
        // its layout default.
        order=(MentzTicketingPurchasedTicket)this.getArguments().getSerializable("Order");
        if(order!=null) {

            upcountView.setOrder(order);
            SimpleDateFormat sdf;
            NumberFormat formatter;
            if(idTop!=null) {
                idTop.setText(order.getTicketID());
            }
            productName.setText(order.getTicketName());

            // A positive price is formatted with the default-locale currency formatter, using the
            // currency code from AppConfig and falling back to EUR when none is set; a zero or
            // negative price hides the view.
            if(order.getPrice() > 0){
                formatter = NumberFormat.getCurrencyInstance();
                String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
                if(currencyCode == null) {
                    currencyCode = "EUR";
                }
                Currency cur = Currency.getInstance(currencyCode);
                formatter.setCurrency(cur);
                price.setText(formatter.format(order.getPrice()));
            } else {
                price.setVisibility(View.GONE);
            }

            // Starts from the locale's short date pattern, widens a two-digit year to four digits
            // and appends the time. For example, "M/d/yy" becomes "M/d/yyyy HH:mm". The same
            // formatter is reused for the purchase time further down.
            sdf=(SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
            String pattern=sdf.toLocalizedPattern();
            if(!pattern.contains("yyyy")) {
                if (pattern.contains("yy")) {
                    pattern = pattern.replace("yy", "yyyy");
                }
            }
            pattern=pattern+" HH:mm";
            sdf=new SimpleDateFormat(pattern);
            // Validity and purchase times are shown in the ticketing system's time zone rather
            // than the device's zone.
            sdf.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);
            String ticketHolder=null;
            // Options are matched by name, ignoring case, and unknown names are skipped. Each
            // resource string holds a "{$}" placeholder that is replaced with the option value.
            for(MentzTicketingCustomOption cdo:order.getCustomOptions().keySet()){

                if(cdo.getName().equalsIgnoreCase("zoneFrom")) {
                    String zoneFromString=(String)order.getCustomOptions().get(cdo);
                    String fromtext=this.getResources().getString(R.string.mentzticketing_zoneFrom);
                    fromtext=fromtext.replace("{$}",zoneFromString);
                    zoneFrom.setText(fromtext);
                    zoneFrom.setVisibility(View.VISIBLE);
                } else if(cdo.getName().equalsIgnoreCase("zoneTo")) {
                    String zoneToString=(String)order.getCustomOptions().get(cdo);
                    String fromtext=this.getResources().getString(R.string.mentzticketing_zoneTo);
                    fromtext=fromtext.replace("{$}",zoneToString);
                    zoneTo.setText(fromtext);
                    zoneTo.setVisibility(View.VISIBLE);
                }else if(cdo.getName().equalsIgnoreCase("originStop")) {
                   String locationstop=(String)order.getCustomOptions().get(cdo);
                   // The value has the form "place#name". For example, "Town#Central Station"
                   // gives the place "Town" and the stop "Central Station". Without a '#', the
                   // whole value is the stop name. If the layout has no place view, the place is
                   // appended instead, giving "Central Station, Town".
                   String[] stopparts=locationstop.split("#");
                   String locationstopName="";
                   String locationstopPlace="";

                   if(stopparts.length>1) {
                       locationstopName=stopparts[1];
                       locationstopPlace=stopparts[0];
                   } else {
                       locationstopName=stopparts[0];
                   }
                   if(!"".equals(locationstopPlace)){
                       if(locationInfoPlace!=null){
                           String fromtext=this.getResources().getString(R.string.mentzticketing_originStopPlace);
                           fromtext=fromtext.replace("{$}",locationstopPlace);
                           locationInfoPlace.setText(fromtext);
                           locationInfoPlace.setVisibility(View.VISIBLE);
                       } else {
                           locationstopName=locationstopName+", "+locationstopPlace;
                       }
                   }
                   String fromtext=this.getResources().getString(R.string.mentzticketing_originStop);
                   fromtext=fromtext.replace("{$}",locationstopName);
                   locationInfoStop.setText(fromtext);
                   locationInfoStop.setVisibility(View.VISIBLE);

                }else if(cdo.getName().equalsIgnoreCase("validFrom")) {
                    String fromtext=this.getResources().getString(R.string.mentzticketing_validFrom);
                    String validFromString=(String)order.getCustomOptions().get(cdo);
                    // The raw value is parsed with the ticketing system's date-time format and
                    // reformatted for display. On a ParseException the raw string is shown
                    // unchanged.
                    try {
                        validFromString= sdf.format(MentzTicketingManager.getTicketingSystemDateTimeFormat().parse((String) order.getCustomOptions().get(cdo)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    fromtext=fromtext.replace("{$}",validFromString);
                    validFrom.setText(fromtext);
                    validFrom.setVisibility(View.VISIBLE);
                }else if(cdo.getName().equalsIgnoreCase("validUntil")) {
                    String fromtext=this.getResources().getString(R.string.mentzticketing_validUntil);
                    String validUntilString=(String)order.getCustomOptions().get(cdo);
                    try {
                        // Same parse-and-reformat as validFrom, with the raw string kept when
                        // parsing fails.
                        validUntilString= sdf.format(MentzTicketingManager.getTicketingSystemDateTimeFormat().parse((String) order.getCustomOptions().get(cdo)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    fromtext=fromtext.replace("{$}",validUntilString);
                    validUntil.setText(fromtext);
                    validUntil.setVisibility(View.VISIBLE);
                }else if(cdo.getName().equalsIgnoreCase("ticketHolder")) {
                    // An explicit ticketHolder option takes precedence over the fallback built
                    // below.
                    ticketHolder=(String)order.getCustomOptions().get(cdo);
                }
            }


            // The fallback uses the same "name#title#birthdate" form as the option. Title and
            // birthdate are filled in only when they are present and AppConfig's holder selection
            // contains "TITLE" or "BIRTHDATE"; otherwise those fields are left empty. Without a
            // user name on the order, the manager's stored first and last name are used with both
            // fields empty.
            if (ticketHolder==null) {
                if (order.getUserName()!=null) {
                    // format: name#title#birthdate

                    ticketHolder = order.getUserName();
                    ticketHolder = ticketHolder + "#";
                    if (order.getGender()!=null && AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("TITLE")) {
                        ticketHolder = ticketHolder + order.getGender();
                    }

                    ticketHolder = ticketHolder + "#";
                    if (order.getBirthdate()!=null && AppConfig.getInstance().MentzTicketing_TicketHolderSelection.contains("BIRTHDATE")){
                        ticketHolder = ticketHolder + order.getBirthdate();
                    }
                } else {
                    ticketHolder = ticketingManager.getUserData(false).getFirstname() + " " + ticketingManager.getUserData(false).getLastname();
                    ticketHolder = ticketHolder + "#";
                    ticketHolder = ticketHolder + "#";
                }
            }
            String ticketholderText="";

            if(ticketHolder!=null) {
                // String.split drops trailing empty strings, so "NAME##" yields one part and only
                // the name is shown, while "NAME#mr#" yields two parts. The title part is looked
                // up as the string resource "mentzticketing_title_" plus that value, and it is
                // omitted when no such resource exists, meaning the id is 0.
                String[] ticketHolderParts=ticketHolder.split("#");

                if(ticketHolderParts.length>1) {
                   int titleId=this.getContext().getResources().getIdentifier("mentzticketing_title_"+ticketHolderParts[1],"string",this.getContext().getPackageName());
                   if(titleId>0) {
                       ticketholderText=ticketholderText+this.getContext().getResources().getString(titleId);
                       ticketholderText=ticketholderText+" ";
                   }
                }

                ticketholderText=ticketholderText+ticketHolderParts[0];

                // The birthdate is parsed with the system date format and shown in the locale's
                // short format. Only when that pattern has a two-digit year is a new
                // four-digit-year formatter built with the system time zone. If parsing fails, the
                // raw text is appended instead.
                if(ticketHolderParts.length>2) {
                   try {
                       Date d=MentzTicketingManager.getTicketingSystemDateFormat().parse(ticketHolderParts[2]);
                       SimpleDateFormat bdSDF=(SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
                       String bdPattern=bdSDF.toLocalizedPattern();
                       if(!bdPattern.contains("yyyy")) {
                           if (bdPattern.contains("yy")) {
                               bdPattern = bdPattern.replace("yy", "yyyy");
                               bdSDF = new SimpleDateFormat(bdPattern);
                               bdSDF.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);
                           }
                       }
                       ticketholderText=ticketholderText+", "+bdSDF.format(d);
                   } catch (ParseException e) {
                       ticketholderText=ticketholderText+", "+ticketHolderParts[2];
                   }
                }
                String ticketHolderTextString=this.getResources().getString(R.string.mentzticketing_ticketHolder);
                ticketHolderTextString=ticketHolderTextString.replace("{$}",ticketholderText);
                ownerName.setText(ticketHolderTextString);
            }

            // The Base64 barcode is decoded to a bitmap and enlarged by four times the screen
            // density without filtering, so the code's modules keep hard edges. For example, a
            // 33×33 image at density 2.0 becomes 264×264. The max size is set to match so the view
            // does not shrink it.
            if(order.getBarcode()!=null) {
                DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();

                byte[] qrCodeBytes=Base64.decode(order.getBarcode(), Base64.DEFAULT);
                Bitmap bm=BitmapFactory.decodeByteArray(qrCodeBytes,0,qrCodeBytes.length);
                int width=(int)(bm.getWidth()*4*metrics.density);
                int height=(int)(bm.getHeight()*4*metrics.density);
                qrcode.setMaxHeight(height);
                qrcode.setMaxWidth(width);

                qrcode.setImageBitmap(Bitmap.createScaledBitmap(bm, width, height, false));
            }
            // With a description, the placeholder becomes a blank line followed by that text;
            // without one, the placeholder is simply removed.
            String conditionsTextString=this.getResources().getString(R.string.mentzticketing_conditions);
            if(order.getDescription()!=null) {
               conditionsTextString=conditionsTextString.replace("{$}", "\n\n" + order.getDescription());
            } else {
                conditionsTextString=conditionsTextString.replace("{$}","");
            }
            conditions.setText(conditionsTextString);
            String purchasedAtString;
            purchasedAtString=this.getResources().getString(R.string.mentzticketing_purchasedAt);
            // The transaction time is used as epoch milliseconds and shown with the same
            // zone-adjusted formatter as the validity dates.
            purchasedAtString=purchasedAtString.replace("{$}",sdf.format(new Date(order.getTransactionTime())));
            purchasedTimestamp.setText(purchasedAtString);
        }
    }

    /**
     * Called on every resume, so a ticket that expires while the screen is in the background loses
     * its QR code. Nothing here shows the code again once it is hidden.
     */
    private void updateContent(){
        if(order!=null) {
            if(!order.isValid()) {
                qrcode.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.ticketingManager.destroy();
    }


    @Override
    public boolean onBackClick() {
        return false;
    }

    /**
     * Every menu item, including the toolbar's up arrow, is handled as a back press on the
     * activity.
     */
    public boolean onOptionsItemSelected(MenuItem item){

          getActivity().onBackPressed();
          return false;
    }

    @Override
    public void onPause() {
        // Mirrors onResume: stops the counter and restores the brightness that was captured there.
        super.onPause();

        upcountView.stop();
        resetScreenBrightness();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)(getActivity())).getSupportActionBar().setTitle(R.string.mentzticketing_ticketdetail_title);
        // Server time is synced before the counter starts from the transaction time. This line
        // requires that the arguments held an order, because order is dereferenced here.
        ticketingManager.syncServerTime();
        upcountView.start(order.getTransactionTime());

        updateContent();
        setScreenBrightnessToMax();
    }

    private void resetScreenBrightness() {
        WindowManager.LayoutParams layout = this.getActivity().getWindow().getAttributes();
        layout.screenBrightness = originalScreenBrightness;

        this.getActivity().getWindow().setAttributes(layout);
    }
    /**
     * The current value is captured on every resume, just before full brightness (1f) is forced. A
     * negative captured value is Android's "no override" setting, so restoring it hands control
     * back to the user's own brightness setting.
     */
    private void setScreenBrightnessToMax() {
        WindowManager.LayoutParams layout = this.getActivity().getWindow().getAttributes();
        originalScreenBrightness = layout.screenBrightness;

        layout.screenBrightness = 1f;
        this.getActivity().getWindow().setAttributes(layout);

    }
}
