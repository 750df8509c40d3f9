/*
 * Shows one purchased ticket full screen. showTicket checks that the ticket's meta row exists with
 * a template, then starts this activity with the purchase id as the "ticket" extra. onCreate
 * reloads the meta and ticket rows, may validate the ticket signature, and picks a layout by
 * content type. It then hands meta, template info and the current week color to the header view
 * and the pager. scheduleExpiryCheck arms a timer for the next period boundary, which refreshes
 * both views or closes the screen once the template has expired; tapping a web view page toggles
 * full brightness, which onPause resets.
 */
package de.rendavia.mticket.ticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.rendavia.android.libesp.MobileShopPrefKey;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.DialogFactory;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.CipherUtils;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.http.HttpUtils;
import de.rendavia.mticket.model.cart.TicketParameters;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket2;
import de.rendavia.mticket.model.ticket.TicketInfo;
import de.rendavia.mticket.model.ticket.TicketPeriod;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.storage.TicketDao;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rendavia.mticket.ui.util.TicketSignatureValidator;
import de.rendavia.mticket.ui.util.UiUtils;
import de.rentero.mobile.android.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RenteroTicketActivity extends ActionBarActivity implements View.OnClickListener {
    private static final String logTag = RenteroTicketActivity.class.getSimpleName();

    /**
     * Loaded in onCreate by purchase id; when it is missing, onCreate finishes before any view is
     * built.
     */
    private BaseTicketMeta ticketMeta;
    /**
     * Template info taken from the ticket row; its content type selects the layout, and its header
     * supplies the period unit for the expiry timer.
     */
    private TicketInfo ticketDetails;
    private Ticket2 ticket;
    private String ticketId;
    private TicketHeaderView headerView;
    private TicketPager ticketPager;
    private ImageView nfcLogo;
    /**
     * One-shot timer for the next period check; scheduleExpiryCheck replaces it each time it arms
     * a new one, and onDestroy cancels it.
     */
    private Timer refreshTimer;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);

    /**
     * Throws TicketNotFoundException when there is no meta row for the purchase id or the row has
     * no template, so the activity is only started for displayable tickets.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task and clears the activities
     * above it, instead of stacking a second ticket screen.
     */
    public static void showTicket(final Context context, final String ticketId) throws de.rendavia.mticket.exception.TicketNotFoundException {
        final BaseTicketMeta meta = new TicketMetaDao(context, DatabaseProvider.getInstance(context)).findByPurchaseId(ticketId);
        if ((meta == null) || (!meta.hasTemplate())) {
            throw new de.rendavia.mticket.exception.TicketNotFoundException(ticketId);
        }

        Intent intent = new Intent(context, RenteroTicketActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This extra is the one key onCreate requires; without it onCreate throws.
        intent.putExtra("ticket", ticketId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The library is initialized and the theme is set before super.onCreate, so the chosen
        // theme is in place when the window is created.
        RenteroLibraryFacade.initialize(this);
        setTheme(UiUtils.getThemeStyleId(this));
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = getSupportActionBar();

        final Bundle extras = getIntent().getExtras();

        // A missing extra is treated as a programming error and crashes, rather than showing an
        // empty ticket screen.
        if (!extras.containsKey("ticket")) {
            throw new RuntimeException("No ticket_id found. You have to provide this argument here.");
        }
        this.ticketId = extras.getString("ticket");
        this.ticketMeta = new TicketMetaDao(getApplicationContext(), DatabaseProvider.getInstance(getApplicationContext()))
                .findByPurchaseId(ticketId);
        // Each early finish() is followed by return, so no views or timer are set up; onDestroy
        // copes with the null header view this leaves.
        if (this.ticketMeta == null) {
            LogCat.e(logTag, "onCreate() TicketId " + ticketId + " not found in Table ticket_meta");
            finish();
            return;
        }

        // The ticket row is looked up for the current backend key only, so the same purchase id
        // stored under another backend is not found.
        this.ticket = new TicketDao(getApplicationContext(), DatabaseProvider.getInstance(getApplicationContext())).findTicket(ticketId, BackendManager.getInstance().getBackendKey());

        if (this.ticket == null) {
            LogCat.e(logTag, "TicketId " + ticketId + " not found in Table ticket");
            finish();
            return;
        }
        this.ticketDetails = this.ticket.getTicketInfo();

        final long ticketeosVersion = PrefsHelper.getLong(this, MobileShopPrefKey.RENTERO_VERSION_DATE, 0L);
        final long backendTicketVersion = BackendManager.getInstance().getSignatureValidationStart();
        // The signature is checked in two cases: when the backend start time is positive and
        // server time has reached it, or when the ticket carries a template signature, a meta
        // signature and template JSON. Example: start 0 and a null template signature means no
        // check; start 1000 with server time 2000 means a check.
        final boolean validateSignature =
                ((backendTicketVersion > 0) && (AppSyncHelper.getServerTimeMillis(this) >= backendTicketVersion)) ||
                        ((this.ticket.getTemplateSignature() != null) && (this.ticket.getMetaSignature() != null) && (this.ticket.getTemplateJson() != null));

        if (validateSignature) {
            final TicketSignatureValidator ticketSignatureValidator = new TicketSignatureValidator(getApplicationContext());
            final boolean isTicketValid = ticketSignatureValidator.validate(this.ticket, this.ticketMeta, ticketDetails);
            // On failure, a non-cancelable dialog is shown whose only button finishes the screen,
            // and a fresh download of just this ticket is requested. The setup below still runs,
            // so the ticket is drawn behind the dialog.
            if (!isTicketValid) {
                AlertDialog.Builder alert = DialogFactory.createMessageBuilder(this, R.string.error_ticket_signature_invalid);
                alert.setCancelable(false);
                alert.setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                });
                alert.create().show();
                final ArrayList<String> tickets = new ArrayList<String>(1);
                tickets.add(this.ticketId);
                RenteroLibraryFacade.startTicketDownloadIds(this, tickets);
            }
        }

        BackendManager.getInstance().getRequestReceiptMode();
        BackendManager.getInstance().getBuyAgainMode();

        if (actionBar != null) {
            actionBar.hide();
        }
        // Content type "vdv" gets its own layout and every other type uses the default one; both
        // must contain the header and pager ids looked up next.
        if ("vdv".equals(ticketDetails.getContent().getType())) {
            setContentView(R.layout.rentero_ticket_activity_vdv);
        } else {
            setContentView(R.layout.rentero_ticket_activity);
        }

        this.headerView = (TicketHeaderView) findViewById(R.id.rentero_ticket_header);
        this.ticketPager = (TicketPager) findViewById(R.id.rentero_ticket_pager);

        // For "ipsi" content the header is set up from the content first. The pager's BELOW rule
        // is then cleared with anchor 0, so the pager is no longer placed beneath the header; a
        // compact header clears the same rule.
        if ("ipsi".equals(ticketDetails.getContent().getType())) {
            ticketDetails.getContent().setupHeader();
            ((RelativeLayout.LayoutParams) this.ticketPager.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
        }

        if (ticketDetails.getContent().getHeader().isCompact()) {
            ((RelativeLayout.LayoutParams) this.ticketPager.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
        }

        this.headerView.setTicket(this.ticketMeta, this.ticketDetails);
        this.ticketPager.setPageClickListener(this);

        // The week color passed here may be null when there is no color file or no matching week.
        this.ticketPager.setTicket(this, ticketMeta, ticketDetails, findWeekColor());

        // Armed only after the views exist, because the timer callback updates the header and the
        // pager.
        scheduleExpiryCheck();

        this.nfcLogo = (ImageView) findViewById(R.id.rentero_ticket_nfc_logo);
    }

    /**
     * Reads the template color file, AES-decrypts it with CipherUtils.getCipherKey(), gunzips it
     * to JSON and parses a list of TicketPeriod. Returns the color of the first entry whose year
     * and week match server time, counting weeks from Monday. Example: a server time in week 12 of
     * year Y selects the entry with year Y and week 12. A missing file or no match returns null.
     */
    private String findWeekColor() {
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(TicketSyncService.getTicketTemplateColorFile(this));
        } catch (FileNotFoundException e1) {
            fileInputStream = null;
        }
        if (fileInputStream != null) {
            final byte[] encrypted = HttpUtils.readStream(fileInputStream);
            byte[] unencrypted = CipherUtils.decryptAes(encrypted, CipherUtils.getCipherKey());
            String json = null;
            try {
                json = CipherUtils.gunzip(unencrypted);
            } catch (IOException e) {
                e.printStackTrace();
            }
            final Type type = new TypeToken<ArrayList<TicketPeriod>>() {
            }.getType();
            final List<TicketPeriod> ticketPeriod = GsonProvider.getGson().fromJson(json, type);

            final Calendar calendarTestDate = Calendar.getInstance(Locale.GERMAN);
            // The week is taken from AppSyncHelper.getServerTimeMillis, the same time source
            // onCreate uses for the signature start check.
            calendarTestDate.setTimeInMillis(AppSyncHelper.getServerTimeMillis(this));
            calendarTestDate.setFirstDayOfWeek(Calendar.MONDAY);

            final int year = calendarTestDate.get(Calendar.YEAR);
            final int weekOfYear = calendarTestDate.get(Calendar.WEEK_OF_YEAR);

            if (ticketPeriod != null) {
                for (TicketPeriod tp : ticketPeriod) {
                    if ((tp.getYear() == year) && (tp.getWeek() == weekOfYear)) {
                        return tp.getColor();
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on each resume as well as by the timer, so a ticket whose template expired while
        // the screen was hidden is closed once the user confirms the dialog.
        if (this.ticketMeta.isTemplateExpired(this)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.ticket_expired)
                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            RenteroTicketActivity.this.finish();
                        }
                    });
            builder.create().show();
        }
        BackendManager.getInstance().getScreenBrightnessMode();
        BackendManager.getInstance().getScreenBrightnessZoomMode();
    }

    @Override
    protected void onPause() {
        BackendManager.getInstance().getScreenBrightnessMode();
        // Resets the window to the system brightness, so a maximum brightness set by onClick is
        // undone whenever the screen is paused.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);
        super.onPause();
    }

    @Override
    protected void onStop() {
        BackendManager.getInstance().getScreenBrightnessZoomMode();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a pending expiry check from touching views or calling finish after
        // destruction.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
        // After an early finish() in onCreate no views exist.
        if (this.headerView != null) {
            // Releases the views the header tracks for cleanup.
            this.headerView.release();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.ticket_actions, menu);

        // request receipt for an existing ticket
        final MenuItem item = menu.findItem(R.id.action_request_receipt);
        // Both optional actions are hidden whenever the inflated menu contains them.
        if (item != null) {
            BackendManager.getInstance().getRequestReceiptMode();
            item.setVisible(false);
        }
        // Buy same ticket again
        final MenuItem buyAgainItem = menu.findItem(R.id.action_buy_again);
        if (buyAgainItem != null) {
            BackendManager.getInstance().getBuyAgainMode();
            buyAgainItem.setVisible(false);
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v7.app.ActionBarActivity#onOptionsItemSelected(android
     * .view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Home behaves like back. The receipt and buy-again actions leave this screen through
        // startIntent, and any other item goes to the superclass, whose result is returned.
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.action_request_receipt) {
            final String purchaseId = this.ticketMeta.getPurchaseId();
            startIntent(new RenteroIntentBuilder().requestReceipt(purchaseId));
        } else if (itemId == R.id.action_buy_again) {
            final TicketParameters ticketParameters = this.ticketMeta.getParameters();
            // Opens the product screen with the parameters stored for this purchase and the tag
            // "rebuy_ticket".
            startIntent(new RenteroIntentBuilder().privShowProduct(ticketParameters, "rebuy_ticket"));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        // Only clicks coming from WebView pages toggle the brightness; any other view passed to
        // this listener is ignored.
        if (v instanceof WebView) {
            BackendManager.getInstance().getScreenBrightnessZoomMode();
            // Toggle screen brightness between maximum and default
            final WindowManager.LayoutParams params = getWindow().getAttributes();
            // BRIGHTNESS_OVERRIDE_NONE is negative, so the first tap sets full brightness and the
            // next tap restores the system default. Example: -1 becomes 1F, and 1F becomes -1
            // again.
            if (params.screenBrightness > 0) {
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            } else {
                params.screenBrightness = 1F;
            }
            getWindow().setAttributes(params);
        }
    }

    /**
     * Starts a new {@link Intent} from the {@link RenteroIntentBuilder} and finishes this activity afterwards.
     *
     * @param builder
     */
    private void startIntent(RenteroIntentBuilder builder) {
        // The target is brought up with CLEAR_TOP, and finishing afterwards removes this ticket
        // screen, so back does not return to it.
        Intent intent = builder.create(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Returns without arming a timer once the template has expired. Otherwise it schedules a
     * one-shot task shortly after the next period begins. The task runs on the Timer thread, so it
     * posts to the UI thread before touching views. There it either cancels the timer and finishes
     * on expiry, or refreshes the header, rebuilds the pager with a re-read week color and arms
     * the check for the following period. Example: a period beginning at T fires at T plus 500 ms.
     */
    protected final void scheduleExpiryCheck() {
        if (this.ticketMeta.isTemplateExpired(this)) {
            // ticket is already outdated
            return;
        }

        final int periodUnit = this.ticketDetails.getContent().getHeader().getPeriodUnit();
        // The 500 ms margin runs the check just after the boundary rather than exactly on it.
        final long nextPeriodBegin = this.ticketMeta.getNextPeriodBegin(this, periodUnit, true) + 500;

        final Date date = new Date(nextPeriodBegin);

        // the timer is canceled during onDestroy()
        this.refreshTimer = new Timer();
        this.refreshTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                RenteroTicketActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (RenteroTicketActivity.this.ticketMeta.isTemplateExpired(RenteroTicketActivity.this)) {
                            RenteroTicketActivity.this.refreshTimer.cancel();
                            RenteroTicketActivity.this.finish();
                        } else {
                            RenteroTicketActivity.this.headerView.updateViews();
                            RenteroTicketActivity.this.ticketPager.setTicket(RenteroTicketActivity.this, RenteroTicketActivity.this.ticketMeta, RenteroTicketActivity.this.ticketDetails, findWeekColor());
                            RenteroTicketActivity.this.scheduleExpiryCheck();
                        }
                    }
                });
            }
        }, date);
    }

    /**
     * Kept only for compatibility: showTicket throws the exception class from the exception
     * package, not this nested type. This type is abstract, so only subclasses can be created, and
     * it passes the ticket id on as its message.
     */
    @Deprecated
    public static abstract class TicketNotFoundException extends Exception {
        protected TicketNotFoundException(final String ticketId) {
            super(ticketId);
        }
    }
}
