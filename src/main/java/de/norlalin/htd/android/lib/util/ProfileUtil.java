package de.norlalin.htd.android.lib.util;

import android.content.Context;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.database.DatabaseHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * The tariff profile of the active region (read at each call, as a region chosen anew becomes
 * active only when its tariff has come): products, top sellers, messages, version, validity,
 * customer info and the journey libraries the tariff supports.
 */
public class ProfileUtil {
    private final Context context;

    private ProfileUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    private int kvp() {
        return DateUtil.getPreferences(context).getInt("ACTIVE_KVP", -1);
    }

    public static ProfileUtil getInstance(Context context) {
        return new ProfileUtil(context);
    }

    /** Whether the region's tariff replaces the selection's next choices with each product's. */
    public static boolean usesNextItems(int kvp) {
        return "1".equals(DatabaseHelper.getInstance(AppHelper.getContext()).getRegionValue(kvp, "nextItems"));
    }

    private DatabaseHelper db() {
        return DatabaseHelper.getInstance(context);
    }

    public List getTicketTypeItems() {
        return db().getProducts(kvp(), new Vector());
    }

    public List getTopsellers() {
        return db().getTopsellers(kvp());
    }

    public String getMessage(int index) {
        return db().getTariffMessage(kvp(), index);
    }

    /** The version of the stored tariff; "" when none is stored. */
    public String getVersion() {
        return db().getTariffVersion(kvp());
    }

    public Tariff getTariff(int index, Calendar date) {
        return new Tariff(db().getRegionValue(kvp(), "validUntil"));
    }

    public void setSubtitle(String subtitle) {
        DateUtil.getPreferences(context).edit().putString("SUBTITLE", subtitle).commit();
    }

    public CustomerInfo getCustomerInfo() {
        return new CustomerInfo(db().getRegionValue(kvp(), "customerInfo"));
    }

    /** Bits: 1 and 2 the external journey planners, 4 the built-in journey query, 8 stop monitor. */
    public int getSupportedLibraries() {
        String libs = db().getRegionValue(kvp(), "libs");
        return libs.length() == 0 ? 0 : Integer.parseInt(libs);
    }

    /** Validity of the tariff. */
    public static class Tariff {
        private final String validUntil;

        Tariff(String validUntil) {
            this.validUntil = validUntil;
        }

        public String getValidUntil() {
            return validUntil;
        }
    }

    /** The customer information page of the tariff; enabled when the tariff names one. */
    public static class CustomerInfo {
        private final String title;

        CustomerInfo(String title) {
            this.title = title;
        }

        public boolean isEnabled() {
            return title.length() > 0;
        }

        public String getTitle() {
            return title;
        }
    }
}
