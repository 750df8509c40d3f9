/*
 * Fills the views of one ticket list row from a ticket's metadata, and works out when such rows
 * next need redrawing. createRowHolder looks up the row's views once into a TicketRowHolder.
 * bindTicket then writes the title, purchase number, validity period, a colored status text, the
 * arrow, the description and a tap action into that holder. The status and the refresh delay both
 * measure time against AppSyncHelper's server time. Both use day, hour and minute steps for
 * tickets whose validity has not started yet, so a caller can use getNextRefreshDelay to rebind
 * rows when a countdown label would change.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ActionDialogBuilder;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.ui.util.UiUtils;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TicketListHelper {

    private static final String TAG = TicketListHelper.class.getSimpleName();

    private TicketListHelper(){}

    /**
     * Looks up each row child by id once, so the holder can be reused to rebind without searching
     * the view tree again. The view must come from a layout that has all these ids, and the casts
     * expect TextViews and ViewGroups where declared.
     */
    public static TicketRowHolder createRowHolder(View view) {
        TicketRowHolder holder = new TicketRowHolder();
        holder.nameView = (TextView) view.findViewById(R.id.rentero_row_ticket_name);
        holder.validityView = (TextView) view.findViewById(R.id.rentero_row_ticket_validity);
        holder.numberView = (TextView) view.findViewById(R.id.rentero_row_ticket_nr);
        holder.descView = (TextView) view.findViewById(R.id.rentero_row_ticket_desc);
        holder.statusView = (TextView) view.findViewById(R.id.rentero_row_ticket_status);
        holder.statusBackground = (ViewGroup) view.findViewById(R.id.rentero_row_ticket_status_background);
        holder.statusIconArea = (ViewGroup) view.findViewById(R.id.rentero_ticket_row_status_icon_area);
        holder.arrowView = view.findViewById(R.id.rentero_row_ticket_arrow);
        holder.progressBar = view.findViewById(R.id.rentero_ticket_row_progressbar);
        holder.imageButton = view.findViewById(R.id.rentero_ticket_row_image_button);
        return holder;
    }

    /**
     * Rebinds every row view from meta each time. Each visibility and listener is set in both
     * branches, so a reused holder keeps no leftover state from an earlier ticket.
     */
    public static void bindTicket(final BaseFragment fragment, TicketRowHolder holder, final BaseTicketMeta meta) {
        holder.nameView.setText(meta.getTitle());
        TextView numberView = holder.numberView;
        Context ctx = fragment.getContext();
        String deliveryTypeString = "";
        String deliveryTypeDisplayString = "";
        // Only the "print" distribution method gets a suffix: the purchase id is followed by the
        // localized print label in parentheses. An empty label leaves the id bare.
        if (meta.getDistributionMethod() != null && meta.getDistributionMethod().equals("print")) {
            deliveryTypeString = ctx.getResources().getString(R.string.ticket_distribution_print);
            if (deliveryTypeString.length() > 0) {
                deliveryTypeDisplayString = " (" + deliveryTypeString + ")";
            }
        }
        numberView.setText(meta.getPurchaseId() + deliveryTypeDisplayString);

        TextView validityView = holder.validityView;
        Context context = fragment.getContext();
        String validityValue;
        // isGraphic requires at least one visible character. A null, empty or whitespace-only
        // string therefore falls back to the formatted begin and end timestamps.
        if (meta.getValidDatetimeString() != null && TextUtils.isGraphic(meta.getValidDatetimeString())) {
            validityValue = meta.getValidDatetimeString() + " ";
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(meta.getValidityBegin());
            // All five conversions read the same Calendar, giving day.month.two-digit-year
            // hour:minute. The Calendar is moved to the end time only after this string is built.
            String validityFrom = FormatUtils.format("%td.%tm.%ty %tH:%tM", calendar, calendar, calendar, calendar, calendar) + " ";
            calendar.setTimeInMillis(meta.getValidityEnd());
            String validityTo = FormatUtils.format("%td.%tm.%ty %tH:%tM", calendar, calendar, calendar, calendar, calendar) + " ";
            String validityFormat = context.getResources().getString(R.string.ticket_validity);
            // The ticket_validity resource receives the begin and end strings as its two format
            // arguments.
            validityValue = String.format(validityFormat, validityFrom, validityTo) + " ";
        }

        validityView.setText(validityValue);

        Context statusContext = fragment.getContext();
        final TicketStatusInfo theme = new TicketStatusInfo();
        long now = AppSyncHelper.getServerTimeMillis(statusContext);
        long validIn;

        // The text color attribute is never reassigned, so every status uses the same text color
        // and only the background differs.
        int textColorAttributeId = R.attr.rentero_text_color_ticket_list_success;
        int backgroundColorAttributeId = R.attr.rentero_text_color_success;
        CharSequence statusText;

        // Order matters: an expired template wins over loading, and loading wins over a present
        // template. A row with neither shows either the load error or the not-yet-loaded text.
        if (meta.isTemplateExpired(now)) {
            statusText = statusContext.getText(R.string.rentero_ticketstatus_invalid);
            backgroundColorAttributeId = R.attr.rentero_text_color_loading;
        } else if (meta.isLoading()) {
            statusText = statusContext.getText(R.string.rentero_ticketstatus_loading);
            backgroundColorAttributeId = R.attr.rentero_text_color_loading;
        } else if (meta.hasTemplate()) {
            // validIn is positive only while the validity period has not yet started at server
            // time now.
            validIn = meta.getValidityBegin() - now;
            if (validIn > 0) {
                // calculate the time diff string
                String timeDiffString;
                // The countdown picks the coarsest unit: at least a day, else at least an hour,
                // else minutes. Days and hours round down, so 3.5 days shows 3 days and 150
                // minutes shows 2 hours. Below 48 hours or 120 minutes, the singular one-day or
                // one-hour text is used.
                if (validIn >= 24 * 60 * 60 * 1000) {
                    if (validIn < 48 * 60 * 60 * 1000) {
                        timeDiffString = statusContext.getString(R.string.rentero_ticketstatus_valid_in_one_day);
                    } else {
                        long daysValidIn = validIn / (24 * 60 * 60 * 1000);
                        timeDiffString = statusContext.getString(R.string.rentero_ticketstatus_valid_in_days, daysValidIn);
                    }
                } else if (validIn >= 60 * 60 * 1000) {
                    if (validIn < 120 * 60 * 1000) {
                        timeDiffString = statusContext.getString(R.string.rentero_ticketstatus_valid_in_one_hour);
                    } else {
                        long hoursValidIn = validIn / (60 * 60 * 1000);
                        timeDiffString = statusContext.getString(R.string.rentero_ticketstatus_valid_in_hours, hoursValidIn);
                    }
                } else {
                    // Any distance under two minutes shows the one-minute text.
                    if (validIn < 120 * 1000) {
                        timeDiffString = statusContext.getString(R.string.rentero_ticketstatus_validity_in_one_minute);
                    } else {
                        // Adding one minute minus one millisecond makes the division round up:
                        // 150000 ms (2.5 minutes) becomes 209999 and divides to 3 minutes.
                        validIn += 60 * 1000 - 1;
                        long minutesValidIn = validIn / (60 * 1000);
                        timeDiffString = statusContext.getString(R.string.rentero_ticketstatus_validity_in_minutes, minutesValidIn);
                    }
                }
                statusText = statusContext.getString(R.string.rentero_ticketstatus_valid_in, timeDiffString);
                backgroundColorAttributeId = R.attr.rentero_text_color_loading;
            } else {
                statusText = statusContext.getText(R.string.rentero_ticketstatus_valid);
                backgroundColorAttributeId = R.attr.rentero_text_color_success;
            }
        } else {
            if (meta.hasDownloadError()) {
                statusText = statusContext.getText(R.string.rentero_ticketstatus_load_error);
                backgroundColorAttributeId = R.attr.rentero_text_color_error;
            } else {
                statusText = statusContext.getText(R.string.rentero_ticketstatus_not_yet_loaded);
                backgroundColorAttributeId = R.attr.rentero_text_color_loading;
            }
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(statusText);
        ForegroundColorSpan fcs = new ForegroundColorSpan(UiUtils.getThemeColor(statusContext, textColorAttributeId));
        // The span covers the whole status text, whether it came from getText or from a formatted
        // String.
        ssb.setSpan(fcs, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        theme.backgroundColorAttr = backgroundColorAttributeId;
        theme.text = ssb;

        holder.statusBackground.setBackgroundColor(UiUtils.getThemeColor(fragment.getContext(), theme.backgroundColorAttr));
        holder.statusView.setText(theme.text);

        // INVISIBLE rather than GONE keeps the arrow's space in the layout for rows without a
        // template.
        if (meta.hasTemplate()) {
            holder.arrowView.setVisibility(View.VISIBLE);
        } else {
            holder.arrowView.setVisibility(View.INVISIBLE);
        }

        // description
        if (meta.hasDescription()) {
            holder.descView.setText(meta.getDescription());
            holder.descView.setVisibility(View.VISIBLE);
        } else {
            holder.descView.setVisibility(View.GONE);
        }

        // icon on the right side
        if (meta.isLoading()) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.imageButton.setVisibility(View.GONE);
            holder.statusIconArea.setOnClickListener(null);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.imageButton.setVisibility(View.VISIBLE);

            // The dialog items are built afresh on every tap, so they reflect meta's state at tap
            // time.
            holder.statusIconArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<ActionDialogBuilder.ActionItem> dialogOptions = new ArrayList<ActionDialogBuilder.ActionItem>();

                    // Only a ticket with a template gets the show-ticket item. Without one, no
                    // dialog opens.
                    if (meta.hasTemplate()) {
                        // open ticket
                        dialogOptions.add(new ActionDialogBuilder.ActionItem(fragment.getText(R.string.rentero_btn_show_ticket)) {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TrackerRegistry.getInstance().trackListItemEvent("purchaseList.purchase.dialog", null);
                                // The template is checked again when the item is chosen. A
                                // TicketNotFoundException from showTicket is swallowed, so nothing
                                // is shown.
                                if (meta.hasTemplate()) {
                                    try {
                                        RenteroTicketActivity.showTicket(fragment.getContext(), meta.getPurchaseId());
                                    } catch (RenteroTicketActivity.TicketNotFoundException ignored) {
                                    }
                                } else if (meta.hasDownloadError()) {
                                    RenteroLibrary.buildDownloadFailedTicketDialog(fragment.getContext(), meta).show();
                                }
                            }
                        });
                    }

                    // These three backend checks run on every tap, whether or not a dialog
                    // follows.
                    BackendManager.getInstance().checkAccount();
                    BackendManager.getInstance().checkTicketReload();
                    BackendManager.getInstance().checkTicketDownload();

                    if (dialogOptions.size() > 0) {
                        ActionDialogBuilder.create(fragment.getContext(), dialogOptions)
                                .setNegativeButton(R.string.dialog_cancel, null)
                                .setTitle(meta.getTitle())
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Returns the milliseconds until the nearest countdown label among upcoming tickets would
     * change, or -1 when no ticket qualifies. Expired, loading, template-less and already valid
     * tickets are skipped.
     */
    public static long getNextRefreshDelay(Context context, List<BaseTicketMeta> metaList) {
        long now = AppSyncHelper.getServerTimeMillis(context);
        long delay = -1;

        for (BaseTicketMeta meta : metaList) {
            if (meta.isExpired(now) || meta.isLoading() || !meta.hasTemplate()) {
                continue;
            }

            long validIn = meta.getValidityBegin() - now;
            if (validIn > 0) {
                // we are interested in the remaining validity only in  minute steps
                long minTimeStep = 60 * 1000;

                // The step matches the unit bindTicket shows for the same distance, and the
                // remainder modulo that step is the time until the shown count next changes. For
                // example, a ticket 90 minutes away uses a one-hour step and yields 30 minutes.
                // The smallest remainder across all tickets is kept.
                if (validIn >= 24 * 60 * 60 * 1000) {
                    // is at least a day, update every day
                    minTimeStep = 24 * 60 * 60 * 1000;
                } else if (validIn >= 60 * 60 * 1000) {
                    // is at least an hour, update every hour
                    minTimeStep = 60 * 60 * 1000;
                }

                long mod = validIn % minTimeStep;
                if (delay == -1 || mod < delay) {
                    delay = mod;
                }
            }
        }
        return delay;
    }

}
