/*
 * Holds the metadata of one purchased ticket (identifiers, customer data, price and VAT, validity
 * window, display overrides and parameters) and classifies it against the server clock. Every time
 * check reads the current time from AppSyncHelper.getServerTimeMillis and compares it with the
 * validity and purchase dates. Where display_valid_end or display_ticket_template_end is set, it
 * takes the place of the plain end date. isFuture, isWarn and isValid feed getNextPeriodBegin and
 * getCurrentPeriodBegin, which return the bounds of the state the ticket is in now. Dates are
 * stored as Date objects but read and written as epoch-millisecond longs through Date.getTime and
 * new Date(long).
 */
package de.rendavia.mticket.model.ticket;

import android.content.Context;
import android.text.TextUtils;

import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.cart.TicketParameters;

import java.math.BigDecimal;
import java.util.Date;

public class BaseTicketMeta extends BaseModel {
    private boolean anonymous;
    /**
     * Combined with purchase_id to build the fallback meta id.
     */
    private String backend_key;
    private String currency;
    private String customer_code;
    private String description;
    /**
     * Optional override for the end of the template period; a null value means the effective
     * validity end is used instead.
     */
    private Date display_ticket_template_end;
    /**
     * Optional override for validity_end, used by every expiry and validity check whenever it is
     * set and non-negative.
     */
    private Date display_valid_end;
    private String distribution_method;
    private String master_type;
    private String meta_id;
    private TicketParameters parameters;
    private BigDecimal price;
    private Date purchase_datetime;
    private String purchase_id;
    private String title;
    private String valid_datetime_string;
    private Date validity_begin;
    private Date validity_end;
    private BigDecimal vat;
    /**
     * These runtime UI flags are transient, so Java serialization and Gson in its default setup
     * skip them, and equals and hashCode ignore them.
     */
    private transient boolean hasTemplate = false;
    private transient boolean loading = false;
    private transient boolean hasDownloadError = false;
    private String vu_name;
    private String vu_role;

    /**
     * Built lazily from purchase_id and backend_key joined by an underscore, then cached. A null
     * part is rendered as the text "null", so purchase "42" with key "k" gives "42_k". Changing
     * either part after the first call does not change the cached id.
     */
    public String getMetaId() {
        if (this.meta_id == null) {
            this.meta_id = this.purchase_id + "_" + this.backend_key;
        }
        return this.meta_id;
    }

    public void setMetaId(String meta_id) {
        this.meta_id = meta_id;
    }

    public String getPurchaseId() {
        return this.purchase_id;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchase_id = purchaseId;
    }

    public String getBackendKey() {
        return this.backend_key;
    }

    public void setBackendKey(String backendKey) {
        this.backend_key = backendKey;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * TextUtils.isGraphic requires at least one printable, non-whitespace character, so an empty
     * or blank description counts as absent.
     */
    public boolean hasDescription() {
        return this.description != null && TextUtils.isGraphic(this.description);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAnonymous() {
        return this.anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public String getCustomerCode() {
        return this.customer_code;
    }

    public void setCustomerCode(String customerCode) {
        this.customer_code = customerCode;
    }

    public String getVUName() {
        return this.vu_name;
    }

    public void setVUName(String vu_name) {
        this.vu_name = vu_name;
    }

    public String getVURole() {
        return this.vu_role;
    }

    public void setVURole(String vu_role) {
        this.vu_role = vu_role;
    }

    /**
     * Requires validity_begin to be set; a null field makes getTime throw a NullPointerException.
     * The same holds for getValidityEnd and getPurchaseDatetime.
     */
    public long getValidityBegin() {
        return this.validity_begin.getTime();
    }

    public void setValidityBegin(long validityBegin) {
        this.validity_begin = new Date(validityBegin);
    }

    public long getValidityEnd() {
        return this.validity_end.getTime();
    }

    public void setValidityEnd(long validityEnd) {
        this.validity_end = new Date(validityEnd);
    }

    public boolean hasDisplayValidEnd() {
        // The setter already stores null for negative input, so the non-negative check only
        // matters for dates that reach the field some other way.
        return this.display_valid_end != null && this.display_valid_end.getTime() >= 0;
    }

    /**
     * Returns -1 as the marker for "not set", which matches what the setter turns into null.
     */
    public long getDisplayValidEnd() {
        if (this.display_valid_end != null) {
            return this.display_valid_end.getTime();
        }
        return -1L;
    }

    public void setDisplayValidEnd(long secondsSince1970) {
        // Negative input clears the override, so later checks fall back to validity_end.
        if (secondsSince1970 >= 0) {
            this.display_valid_end = new Date(secondsSince1970);
        } else {
            this.display_valid_end = null;
        }
    }

    /**
     * Single source for the end of validity: the display override when present, otherwise
     * validity_end. isExpired, isValid and both period methods go through it, so all of them agree
     * on the boundary.
     */
    private long getEffectiveValidityEnd() {
        if (hasDisplayValidEnd()) {
            return this.display_valid_end.getTime();
        }
        return this.validity_end.getTime();
    }

    public boolean hasDisplayTicketTemplateEnd() {
        return this.display_ticket_template_end != null && this.display_ticket_template_end.getTime() >= 0;
    }

    public long getDisplayTicketTemplateEnd() {
        if (this.display_ticket_template_end != null) {
            return this.display_ticket_template_end.getTime();
        }
        return -1L;
    }

    public void setDisplayTicketTemplateEnd(long secondsSince1970) {
        if (secondsSince1970 >= 0) {
            this.display_ticket_template_end = new Date(secondsSince1970);
        } else {
            this.display_ticket_template_end = null;
        }
    }

    /**
     * Falls back in three steps: the template end when set, otherwise the display valid end,
     * otherwise validity_end.
     */
    public long getEffectiveTemplateExpiredTime() {
        if (hasDisplayTicketTemplateEnd()) {
            return getDisplayTicketTemplateEnd();
        }
        return getEffectiveValidityEnd();
    }

    public String getValidDatetimeString() {
        return this.valid_datetime_string;
    }

    public void setValidDatetimeString(String validDatetimeString) {
        this.valid_datetime_string = validDatetimeString;
    }

    public String getDistributionMethod() {
        return this.distribution_method;
    }

    public void setDistributionMethod(String distributionMethod) {
        this.distribution_method = distributionMethod;
    }

    public boolean isPrintTicket() {
        // Written with the literal first, so a null distribution method gives false instead of
        // throwing.
        return "print".equals(this.distribution_method);
    }

    public long getPurchaseDatetime() {
        return this.purchase_datetime.getTime();
    }

    public void setPurchaseDatetime(long purchaseDatetime) {
        this.purchase_datetime = new Date(purchaseDatetime);
    }

    public boolean hasTemplate() {
        return this.hasTemplate;
    }

    public void setTemplate(boolean hasTemplate) {
        this.hasTemplate = hasTemplate;
    }

    /**
     * Returns the time at which the ticket's current state ends, or Long.MAX_VALUE when no later
     * change remains. When considerOffset is true, the server time offset is subtracted from the
     * result.
     */
    public long getNextPeriodBegin(Context context, int gracePeriodSec, boolean considerOffset) {
        long serverOffsetMillis;
        if (considerOffset) {
            serverOffsetMillis = AppSyncHelper.getServerTimeOffset(context);
        } else {
            serverOffsetMillis = 0;
        }
        // The order of checks sets priority: future, then the grace window after purchase, then
        // validity, then the template period. A ticket that is both valid and still inside the
        // grace window reports the grace end. Example: purchase and validity begin at 1,000,000,
        // end at 5,000,000, grace 60 s, now 1,030,000; the grace check wins and the result is
        // 1,060,000 minus the offset.
        if (isFuture(context)) {
            return getValidityBegin() - serverOffsetMillis;
        }
        if (isWarn(context, gracePeriodSec)) {
            return getWarnTimeEnd(gracePeriodSec) - serverOffsetMillis;
        }
        if (isValid(context)) {
            return getEffectiveValidityEnd() - serverOffsetMillis;
        }
        // Reached only when the ticket is past its validity end. The template may still be shown
        // until its own expiry time.
        long time = AppSyncHelper.getServerTimeMillis(context);
        if (getEffectiveTemplateExpiredTime() > time) {
            return getEffectiveTemplateExpiredTime() - serverOffsetMillis;
        }
        // Both validity and template have expired, so there is no further transition to wait for.
        return Long.MAX_VALUE;
    }

    /**
     * Returns the start of the state the ticket is in now, with the same optional offset
     * subtraction as getNextPeriodBegin. Future and grace-window tickets both count from the
     * purchase time.
     */
    public long getCurrentPeriodBegin(Context context, int gracePeriodSec, boolean considerOffset) {
        long serverOffsetMillis = 0;
        if (considerOffset) {
            serverOffsetMillis = AppSyncHelper.getServerTimeOffset(context);
        }
        if (isFuture(context)) {
            return getPurchaseDatetime() - serverOffsetMillis;
        }
        if (isWarn(context, gracePeriodSec)) {
            return getPurchaseDatetime() - serverOffsetMillis;
        }
        if (isValid(context)) {
            // Within validity, the period starts at whichever is later of the grace end and the
            // validity begin. Example: purchase 1,000,000, grace 60 s, validity begin 1,030,000;
            // the grace end of 1,060,000 is later, so 1,060,000 is returned.
            if (getWarnTimeEnd(gracePeriodSec) - getValidityBegin() > 0) {
                return getWarnTimeEnd(gracePeriodSec) - serverOffsetMillis;
            }
            return getValidityBegin() - serverOffsetMillis;
        }
        // For an expired ticket, the current period starts at the effective validity end.
        return getEffectiveValidityEnd() - serverOffsetMillis;
    }

    /**
     * Adds the grace period, in seconds converted to milliseconds, to the purchase time. Example:
     * purchase 1,000,000 with 60 s of grace gives 1,060,000.
     */
    private long getWarnTimeEnd(int gracePeriodSec) {
        return (gracePeriodSec * 1000) + this.purchase_datetime.getTime();
    }

    public boolean isExpired(Context context) {
        return isExpired(AppSyncHelper.getServerTimeMillis(context));
    }

    /**
     * The comparison is strict, so at exactly the end millisecond a ticket is not yet expired;
     * isValid still accepts that instant.
     */
    public boolean isExpired(long currentServerTime) {
        return getEffectiveValidityEnd() < currentServerTime;
    }

    public boolean isTemplateExpired(Context context) {
        return isTemplateExpired(AppSyncHelper.getServerTimeMillis(context));
    }

    public boolean isTemplateExpired(long currentServerTime) {
        return getEffectiveTemplateExpiredTime() < currentServerTime;
    }

    /**
     * Both bounds are inclusive: a ticket is valid at its begin and at its effective end.
     */
    public boolean isValid(Context context) {
        long time = AppSyncHelper.getServerTimeMillis(context);
        return getValidityBegin() <= time && getEffectiveValidityEnd() >= time;
    }

    /**
     * True from the purchase time up to, but not including, the grace end. Always false while
     * validity has not yet begun.
     */
    public boolean isWarn(Context context, int gracePeriodSec) {
        if (!isFuture(context)) {
            long time = AppSyncHelper.getServerTimeMillis(context);
            return this.purchase_datetime.getTime() <= time && getWarnTimeEnd(gracePeriodSec) > time;
        }
        return false;
    }

    /**
     * Strictly before validity_begin; at the begin instant itself, the ticket is no longer in the
     * future.
     */
    public boolean isFuture(Context context) {
        long time = AppSyncHelper.getServerTimeMillis(context);
        return getValidityBegin() > time;
    }

    public TicketParameters getParameters() {
        return this.parameters;
    }

    public void setParameters(TicketParameters parameters) {
        this.parameters = parameters;
    }

    public String getMasterType() {
        return this.master_type;
    }

    public void setMasterType(String masterType) {
        this.master_type = masterType;
    }

    public BigDecimal getPrice() {
        return this.price;
    }

    /**
     * Returns null rather than throwing when no price is set.
     */
    public String getPriceString() {
        if (this.price == null) {
            return null;
        }
        return this.price.toString();
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setPriceString(String price) {
        // Null clears the price. A string that is not a decimal number makes the BigDecimal
        // constructor throw a NumberFormatException.
        this.price = price == null ? null : new BigDecimal(price);
    }

    public BigDecimal getVat() {
        return this.vat;
    }

    public String getVatString() {
        if (this.vat == null) {
            return null;
        }
        return this.vat.toString();
    }

    public void setVat(BigDecimal vat) {
        this.vat = vat;
    }

    public void setVatString(String vat) {
        // Same null and parse rules as setPriceString.
        this.vat = vat == null ? null : new BigDecimal(vat);
    }

    public String getCurrency() {
        return this.currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isLoading() {
        return this.loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean hasDownloadError() {
        return this.hasDownloadError;
    }

    public void setDownloadError(boolean hasDownloadError) {
        this.hasDownloadError = hasDownloadError;
    }

    public boolean canBuyAgain() {
        // Buying again needs stored parameters and is not offered for the relational master type.
        return (this.parameters == null || "relational".equals(this.master_type)) ? false : true;
    }

    /**
     * Builds a new TicketReference on every call from the purchase id, the customer code and the
     * anonymous flag.
     */
    public TicketReference getTicketIdentifier() {
        TicketReference result = new TicketReference();
        result.setTicketId(this.purchase_id);
        result.setCustomerCode(this.customer_code);
        result.setValid(this.anonymous);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BaseTicketMeta that = (BaseTicketMeta) o;
        if (this.anonymous != that.anonymous) {
            return false;
        }
        if (this.purchase_id != null) {
            if (!this.purchase_id.equals(that.purchase_id)) {
                return false;
            }
        } else if (that.purchase_id != null) {
            return false;
        }
        if (this.title != null) {
            if (!this.title.equals(that.title)) {
                return false;
            }
        } else if (that.title != null) {
            return false;
        }
        if (this.description != null) {
            if (!this.description.equals(that.description)) {
                return false;
            }
        } else if (that.description != null) {
            return false;
        }
        if (this.customer_code != null) {
            if (!this.customer_code.equals(that.customer_code)) {
                return false;
            }
        } else if (that.customer_code != null) {
            return false;
        }
        if (this.vu_name != null) {
            if (!this.vu_name.equals(that.vu_name)) {
                return false;
            }
        } else if (that.vu_name != null) {
            return false;
        }
        if (this.vu_role != null) {
            if (!this.vu_role.equals(that.vu_role)) {
                return false;
            }
        } else if (that.vu_role != null) {
            return false;
        }
        if (this.validity_begin != null) {
            if (!this.validity_begin.equals(that.validity_begin)) {
                return false;
            }
        } else if (that.validity_begin != null) {
            return false;
        }
        if (this.validity_end != null) {
            if (!this.validity_end.equals(that.validity_end)) {
                return false;
            }
        } else if (that.validity_end != null) {
            return false;
        }
        if (this.display_valid_end != null) {
            if (!this.display_valid_end.equals(that.display_valid_end)) {
                return false;
            }
        } else if (that.display_valid_end != null) {
            return false;
        }
        if (this.display_ticket_template_end != null) {
            if (!this.display_ticket_template_end.equals(that.display_ticket_template_end)) {
                return false;
            }
        } else if (that.display_ticket_template_end != null) {
            return false;
        }
        if (this.valid_datetime_string != null) {
            if (!this.valid_datetime_string.equals(that.valid_datetime_string)) {
                return false;
            }
        } else if (that.valid_datetime_string != null) {
            return false;
        }
        if (this.purchase_datetime != null) {
            if (!this.purchase_datetime.equals(that.purchase_datetime)) {
                return false;
            }
        } else if (that.purchase_datetime != null) {
            return false;
        }
        if (this.distribution_method != null) {
            if (!this.distribution_method.equals(that.distribution_method)) {
                return false;
            }
        } else if (that.distribution_method != null) {
            return false;
        }
        if (this.parameters != null) {
            if (!this.parameters.equals(that.parameters)) {
                return false;
            }
        } else if (that.parameters != null) {
            return false;
        }
        if (this.master_type != null) {
            if (!this.master_type.equals(that.master_type)) {
                return false;
            }
        } else if (that.master_type != null) {
            return false;
        }
        if (this.price != null) {
            if (!this.price.equals(that.price)) {
                return false;
            }
        } else if (that.price != null) {
            return false;
        }
        if (this.vat != null) {
            if (!this.vat.equals(that.vat)) {
                return false;
            }
        } else if (that.vat != null) {
            return false;
        }
        if (this.currency != null) {
            return this.currency.equals(that.currency);
        }
        if (that.currency != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int i = 0;
        int hashCode = (this.purchase_id != null ? this.purchase_id.hashCode() : 0) * 31;
        int result = (hashCode + (this.title != null ? this.title.hashCode() : 0)) * 31;
        int result1 = (result + (this.description != null ? this.description.hashCode() : 0)) * 31;
        int result2 = (result1 + (this.anonymous ? 1 : 0)) * 31;
        int result3 = (result2 + (this.customer_code != null ? this.customer_code.hashCode() : 0)) * 31;
        int result4 = (result3 + (this.vu_name != null ? this.vu_name.hashCode() : 0)) * 31;
        int result5 = (result4 + (this.vu_role != null ? this.vu_role.hashCode() : 0)) * 31;
        int result6 = (result5 + (this.validity_begin != null ? this.validity_begin.hashCode() : 0)) * 31;
        int result7 = (result6 + (this.validity_end != null ? this.validity_end.hashCode() : 0)) * 31;
        int result8 = (result7 + (this.display_valid_end != null ? this.display_valid_end.hashCode() : 0)) * 31;
        int result9 = (result8 + (this.display_ticket_template_end != null ? this.display_ticket_template_end.hashCode() : 0)) * 31;
        int result10 = (result9 + (this.valid_datetime_string != null ? this.valid_datetime_string.hashCode() : 0)) * 31;
        int result11 = (result10 + (this.purchase_datetime != null ? this.purchase_datetime.hashCode() : 0)) * 31;
        int result12 = (result11 + (this.distribution_method != null ? this.distribution_method.hashCode() : 0)) * 31;
        int result13 = (result12 + (this.parameters != null ? this.parameters.hashCode() : 0)) * 31;
        int result14 = (result13 + (this.master_type != null ? this.master_type.hashCode() : 0)) * 31;
        int result15 = (result14 + (this.price != null ? this.price.hashCode() : 0)) * 31;
        int result16 = (result15 + (this.vat != null ? this.vat.hashCode() : 0)) * 31;
        if (this.currency != null) {
            i = this.currency.hashCode();
        }
        return result16 + i;
    }

    @Override
    public String toString() {
        StringBuilder append = new StringBuilder().append("BaseTicketMeta{meta_id='").append(this.meta_id).append('\'').append(", purchase_id='").append(this.purchase_id).append('\'').append(", backend_key='").append(this.backend_key).append('\'').append(", title='").append(this.title).append('\'').append(", description='").append(this.description).append('\'').append(", anonymous=").append(this.anonymous).append(", customer_code='").append(this.customer_code).append('\'').append(", vu_name='").append(this.vu_name).append('\'').append(", vu_role='").append(this.vu_role).append('\'').append(", validity_begin=").append(this.validity_begin).append(", validity_end=").append(this.validity_end).append(", display_valid_end=").append(this.display_valid_end).append(", display_ticket_template_end=").append(this.display_ticket_template_end).append(", valid_datetime_string='").append(this.valid_datetime_string).append('\'').append(", purchase_datetime=").append(this.purchase_datetime).append(", distribution_method='").append(this.distribution_method).append('\'').append(", parameters=").append(this.parameters).append(", master_type='").append(this.master_type).append('\'').append(", price=").append(this.price).append(", vat=").append(this.vat).append(", currency='").append(this.currency).append('\'').append(", hasTemplate=").append(this.hasTemplate).append(", loading=").append(this.loading).append(", hasDownloadError=").append(this.hasDownloadError).append('}');
        return append.toString();
    }
}
