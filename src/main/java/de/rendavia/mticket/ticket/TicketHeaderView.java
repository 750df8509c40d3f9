/*
 * Base for the ticket header: a RelativeLayout that inflates a layout chosen by its subclass and
 * collects up to five area containers from it. After setTicket stores meta and template info and
 * creates a HeaderBuilder, the subclass's updateViews asks getHeaderContent for elements. It turns
 * each element into a view with createView and places it with addToArea, which empties the area
 * first. Views that need explicit cleanup are kept in a set, so that release and replacement can
 * free them. Creation errors and missing images are logged and sent through ErrorReporter instead
 * of being thrown.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mticket.common.ColorParser;
import de.rendavia.mticket.common.ErrorReporter;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.log.ActionEvent;
import de.rendavia.mticket.model.ticket.AnimatedElement;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.ClockElement;
import de.rendavia.mticket.model.ticket.ColorBlockElement;
import de.rendavia.mticket.model.ticket.DotSequenceSpec;
import de.rendavia.mticket.model.ticket.GradientElement;
import de.rendavia.mticket.model.ticket.HeaderContent;
import de.rendavia.mticket.model.ticket.HeaderStyle;
import de.rendavia.mticket.model.ticket.ImageDrawableElement;
import de.rendavia.mticket.model.ticket.ImageElement;
import de.rendavia.mticket.model.ticket.ImageSource;
import de.rendavia.mticket.model.ticket.ImageTicketElement;
import de.rendavia.mticket.model.ticket.PeriodElement;
import de.rendavia.mticket.model.ticket.QrCodeElement;
import de.rendavia.mticket.model.ticket.TicketElement;
import de.rendavia.mticket.model.ticket.TicketInfo;
import de.rendavia.mticket.model.ticket.TicketTextElement;
import de.rendavia.mticket.ui.util.UiUtils;
import de.rendavia.mticket.view.Releasable;
import de.rendavia.mticket.view.clock.ClockBackground;
import de.rendavia.mticket.view.indicator.AnimatedView;
import de.rendavia.mticket.view.indicator.DotCarouselView;
import de.rendavia.mticket.view.indicator.ImageElementView;
import de.rendavia.mticket.view.indicator.LogoView;
import de.rendavia.mticket.view.indicator.PeriodView;
import de.rendavia.mticket.view.indicator.QrCodeView;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TicketHeaderView extends RelativeLayout implements Releasable {

    private static final String logTag = TicketHeaderView.class.getSimpleName();

    /**
     * Holds the view ids of the different style areas of the header.
     */
    private static List<Integer> headerAreaIds = new ArrayList<Integer>(5);
    static {
        // initViews skips areas the layout lacks, so a layout may define any subset of these ids.
        headerAreaIds.add(R.id.rentero_ticket_header_background);
        headerAreaIds.add(R.id.rentero_ticket_header_left);
        headerAreaIds.add(R.id.rentero_ticket_header_right);
        headerAreaIds.add(R.id.rentero_ticket_header_top);
        headerAreaIds.add(R.id.rentero_ticket_header_bottom);
    }

    private BaseTicketMeta ticketMeta;
    private TicketInfo ticket;

    /**
     * Created in setTicket; getHeaderContent and therefore updateViews need setTicket to have been
     * called first.
     */
    private HeaderBuilder headerBuilder;
    private ViewGroup contentView;

    // The header areas by their view id
    private HashMap<Integer, ViewGroup> areaViews = new HashMap<Integer, ViewGroup>(5);

    /**
     * Child views that need release; only AnimatedView instances are added, in createView, and
     * addToArea removes them when they are replaced.
     */
    private Set<Releasable> childViews = new HashSet<Releasable>();

    public TicketHeaderView(final Context context) {
        super(context);
        this.initViews();
    }

    public TicketHeaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    /**
     * Runs from both constructors, during superclass construction. getLayoutResId therefore must
     * not rely on subclass fields, which are not yet initialized at that point.
     */
    private void initViews() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the root, so contentView is this view itself.
        contentView = (ViewGroup) inflater.inflate(getLayoutResId(), this, true);
        for (int id : headerAreaIds) {
            ViewGroup areaView = (ViewGroup) contentView.findViewById(id);
            if (areaView != null) {
                areaViews.put(id, areaView);
            }
        }

    }

    /**
     * Layout inflated during construction; it must hold the area ids the subclass fills.
     */
    abstract int getLayoutResId();

    /**
     * Replaces the builder and renders at once, so calling it again with another ticket redraws
     * the header.
     */
    public final void setTicket(final BaseTicketMeta ticket, final TicketInfo templateInfo) {
        this.ticketMeta = ticket;
        this.ticket = templateInfo;
        this.headerBuilder = new HeaderBuilder(getContext(), this.ticketMeta, this.ticket);
        updateViews();
    }

    abstract void updateViews();

    protected final HeaderContent getHeaderContent() {
        // build runs on every call, so each updateViews works on freshly built content.
        return this.headerBuilder.build();
    }

    protected final HeaderStyle getTicketStyle() {
        return this.ticket.getContent().getHeader();
    }

    /**
     * Replaces whatever the area held with childView. Old children tracked in childViews, except
     * childView itself, are released and untracked before removeAllViews detaches them; untracked
     * children are only removed. A null childView leaves the area empty and is logged. An unknown
     * area id is logged as an error and changes nothing.
     */
    protected final void addToArea(final int areaId, final View childView) {
        final ViewGroup area = getArea(areaId);
        if (area != null) {
            for (int i = 0; i < area.getChildCount(); i++) {
                final View oldChild = area.getChildAt(i);
                if (oldChild != childView && childViews.remove(oldChild)) {
                    ((Releasable) oldChild).release();
                }
            }
            area.removeAllViews();
            if (childView != null) {
                area.addView(childView);
            } else {
                // type of element is unknown: log for bugtracking
                final String areaName = getResources().getResourceName(areaId);
                LogCat.i(logTag, "addChildToHeaderArea: child of area " + areaName + " is null");
            }
        } else {
            LogCat.e(logTag, "addChildToHeaderArea: area with id " + areaId + " not found!");
        }
    }

    protected final ViewGroup getArea(int id) {
        return areaViews.get(id);
    }

    /**
     * Maps an element to a view by its runtime type. PeriodElement and QrCodeElement are passed to
     * applyTextStyle, so they are TicketTextElement subtypes and must be tested before the plain
     * text branch. A null element or an unknown type matches no branch and yields null. Any
     * exception is logged and reported with the element name and purchase id, and also yields
     * null.
     */
    public final View createView(final TicketElement element) {
        View res = null;
        try {
            if (element instanceof PeriodElement) {
                final PeriodElement periodElement = ((PeriodElement) element);

                // period unit of the header
                final int periodUnit = ticket.getContent().getHeader().getPeriodUnit();

                // begin time stamp of the next period
                final long periodBegin = ticketMeta.getNextPeriodBegin(this.getContext(), periodUnit, true);

                final PeriodView periodView = new PeriodView(this.getContext(), periodElement, periodBegin);

                res = periodView;
                applyTextStyle(periodView, periodElement);

            } else if (element instanceof QrCodeElement) {
                final QrCodeElement qrCodeElement = (QrCodeElement) element;
                final QrCodeView qrView = new QrCodeView(getContext(), qrCodeElement, ticket, ticketMeta);
                res = qrView;
                applyTextStyle(qrView, qrCodeElement);
                // The code is refreshed only after its text style has been applied.
                qrView.refreshCode();
            } else if (element instanceof TicketTextElement) {
                final TicketTextElement textElement = (TicketTextElement) element;
                final TextView textView = new TextView(this.getContext());
                res = textView;
                textView.setText(textElement.getText());
                applyTextStyle(textView, textElement);
            } else if (element instanceof ColorBlockElement) {
                final ColorBlockElement colorElement = (ColorBlockElement) element;
                final View colorView = new View(this.getContext());
                res = colorView;
                colorView.setBackgroundColor(ColorParser.parseColor(colorElement.getColor()));
            } else if (element instanceof GradientElement) {
                res = createGradientView((GradientElement) element);
            } else if (element instanceof ClockElement) {
                final ClockElement clockElement = (ClockElement) element;
                res = new ClockBackground(getContext(), ColorParser.parseColor(clockElement.getColor()));
            } else if (element instanceof ImageElement) {
                // These subtypes are tested inside the ImageElement branch. Drawable elements
                // split by content: ImageTicketElement content gets a LogoView, and any other
                // content is cast to ImageSource, where a failing cast is caught below and yields
                // null.
                if (element instanceof ImageDrawableElement) {
                    final ImageDrawableElement imageElement = ((ImageDrawableElement) element);

                    final Drawable drawable = getDrawable(imageElement.getImageName());
                    if (imageElement.getContent() instanceof ImageTicketElement) {
                        // content of element is an ImageTicketElement
                        res = new LogoView(this.getContext());
                        final LogoView logoView = (LogoView) res;
                        final ImageTicketElement imageTicketElement = (ImageTicketElement) imageElement.getContent();
                        logoView.setElement(imageTicketElement);
                        logoView.setDrawable(drawable);
                    } else {
                        // content of element is an ImageSource
                        res = new ImageElementView(this.getContext());
                        final ImageElementView imageView = (ImageElementView) res;
                        final ImageSource imageSource = (ImageSource) imageElement.getContent();
                        imageView.setElement(imageSource);
                        imageView.setDrawable(drawable);
                    }

                } else if (element instanceof AnimatedElement) {
                    final AnimatedElement animElement = (AnimatedElement) element;
                    final Drawable drawable = getDrawable(animElement.getImageName());
                    res = new AnimatedView(getContext(), drawable);
                    // Only animated views are tracked, so that release and addToArea can release
                    // them.
                    childViews.add((AnimatedView) res);
                } else {
                    final ImageElement imageElement = (ImageElement) element;
                    final ImageView imageView = new ImageView(this.getContext());

                    res = imageView;

                    final Drawable drawable = getDrawable(imageElement.getImageName());
                    imageView.setImageDrawable(drawable);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } else if (element instanceof DotSequenceSpec) {
                res = new DotCarouselView(getContext(), (DotSequenceSpec) element, ticket.getContent().getHeader().getDotStyle());
            }
        } catch (Exception e) {
            String errorReport = "Creation of view \"" + element.getName() + "\" for Ticket " + ticketMeta.getPurchaseId()
                    + " failed. ";
            errorReport += e.getClass().getSimpleName() + ": " + e.getMessage();
            LogCat.e(logTag, "createView: " + errorReport);
            ActionEvent actionEvent = ErrorReporter.createEvent(ticketMeta.getPurchaseId(), errorReport);
            ErrorReporter.send(getContext(), actionEvent);
            res = null;
        }
        return res;
    }

    /**
     * Bold and italic are applied one after the other and the last call wins, so when both flags
     * are set the typeface ends as BOLD_ITALIC. Alignment compares "center" and "right" ignoring
     * case and falls back to left. setTextSize(float) takes scaled pixels. Text is forced onto one
     * line, ending in an ellipsis.
     */
    private static void applyTextStyle(final TextView textView, final TicketTextElement textElement) {
        // apply color
        textView.setTextColor(ColorParser.parseColor(textElement.getColor()));

        // apply size
        final float size = textElement.getSize();
        textView.setTextSize(size);

        // apply boldness and italic
        if (textElement.isBold()) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        if (textElement.isItalic()) {
            textView.setTypeface(null, Typeface.ITALIC);
        }
        if (textElement.isBold() && textElement.isItalic()) {
            textView.setTypeface(null, Typeface.BOLD_ITALIC);
        }

        // apply alignment
        if (textElement.getAlignment().equalsIgnoreCase("center")) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (textElement.getAlignment().equalsIgnoreCase("right")) {
            textView.setGravity(Gravity.RIGHT);
        } else {
            // default: LEFT
            textView.setGravity(Gravity.LEFT);
        }

        // restrict text to one line with ellipsize
        textView.setSingleLine(true);
        textView.setLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * "horizontal" in any case gives a left-to-right gradient, and anything else gives
     * top-to-bottom. One to three colors are parsed in list order, for example two colors into an
     * int[2]. Zero or more than three colors are logged, and the view is returned without a
     * background.
     */
    private View createGradientView(final GradientElement gradientElement) {
        final View gradientView = new View(this.getContext());

        final GradientDrawable.Orientation orientation;

        if (gradientElement.getOrientation().equalsIgnoreCase("horizontal")) {
            orientation = GradientDrawable.Orientation.LEFT_RIGHT;
        } else {
            orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        }

        final int colorCount = gradientElement.getColors().size();
        if ((colorCount <= 0) || (colorCount > 3)) {
            LogCat.e(logTag, "Error in createGradientView: " + colorCount + " colors found.");
        } else {
            final int[] colors = new int[colorCount];
            for (int col = 0; col < gradientElement.getColors().size(); col++) {
                colors[col] = ColorParser.parseColor(gradientElement.getColors().get(col));
            }

            final GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
            gradientView.setBackgroundDrawable(gradientDrawable);
        }

        return gradientView;

    }

    /**
     * Looks the name up in the template's map of Base64 images. An unknown name is logged and
     * reported, and the bundled fallback_pixel drawable is returned, so callers always get a
     * drawable.
     */
    private Drawable getDrawable(final String imageName) {
        Drawable drawable;
        if (ticket.getContent().getImages().containsKey(imageName)) {
            // the template has a Base64 image with that name
            final String base64ImageString = ticket.getContent().getImages().get(imageName);
            drawable = UiUtils.decodeBase64Drawable(getContext(), base64ImageString);
        } else {
            // no image found with this name: report the error
            final String errorReport = "The image \"" + imageName + "\" could not be found. Probably the TicketTemplate"
                    + " is configured wrong. Using \"fallback_pixel\" image.";
            LogCat.e(logTag, "getDrawable(String): " + errorReport);
            ActionEvent actionEvent = ErrorReporter.createEvent(ticketMeta.getPurchaseId(), errorReport);
            ErrorReporter.send(getContext(), actionEvent);
            drawable = getResources().getDrawable(R.drawable.fallback_pixel);
        }
        return drawable;
    }

    @Override
    public final void release() {
        if (childViews != null) {
            for (Releasable view : childViews) {
                if (view != null) {
                    view.release();
                }
            }
        }
    }
}
