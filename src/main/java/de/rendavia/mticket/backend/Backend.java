package de.rendavia.mticket.backend;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * One shop server: its key, the setting (a string resource) that names its base URL, the secrets
 * its signed protocol uses, its time zone and the features it offers. The URL getters add fixed
 * paths to the base URL.
 */
public abstract class Backend {

    /** The shop API version this library speaks. */
    public static final String API_VERSION = "3.7";

    private final String backendKey;
    private final int baseUrlSetting;
    private final String description;
    private final TimeZone timeZone;
    private final Set<String> features;
    private String baseUrl;
    private String username;
    private String password;

    protected Backend(String backendKey, int baseUrlSetting, String description, String timeZone, String... features) {
        this.backendKey = backendKey;
        this.baseUrlSetting = baseUrlSetting;
        this.description = description;
        this.timeZone = TimeZone.getTimeZone(timeZone);
        this.features = new HashSet<>(Arrays.asList(features));
    }

    /** The current backend. */
    public static Backend getCurrent() {
        return BackendManager.getInstance();
    }

    private static boolean feature(String name) {
        return BackendManager.getInstance().features.contains(name);
    }

    public final boolean hasCustomerData() { return features.contains("customer_data"); }
    public final boolean hasChangeCredentials() { return features.contains("change_credentials"); }
    public final boolean hasDashboard() { return features.contains("dashboard"); }
    public final boolean hasProducts() { return features.contains("product_list"); }
    public final boolean supportsCreditTickets() { return features.contains("credit_tickets"); }

    public static boolean hasFeatureDashboard() { return feature("dashboard"); }
    public static boolean hasFeatureProductList() { return feature("product_list"); }
    public static boolean isCartEnabled() { return feature("cart"); }
    public static boolean isFavoritesEnabled() { return feature("favorites"); }
    public static boolean isAnonymousPurchaseEnabled() { return feature("anonymous_purchase"); }
    public static boolean isQuickbuyEnabled() { return feature("quickbuy"); }
    public static boolean canRedeemVouchers() { return feature("vouchers"); }
    public static boolean isScanDisabled() { return !feature("voucher_scan"); }
    public static boolean isPaymentRemovable() { return feature("payment_removable"); }
    public static boolean displayTotalPriceInProductList() { return feature("total_price_in_list"); }
    public static boolean isLiveValidationEnabled() { return feature("live_validation"); }
    public static boolean isTransitionAnimationEnabled() { return feature("transition_animation"); }
    public static boolean isSortingEnabled() { return feature("sorting"); }
    /** The features a host app may switch on (location picker, journey planner, product list, tracker). */
    public static boolean isFeatureEnabled() { return feature("host_location_picker"); }
    public static boolean isSecondaryFeatureEnabled() { return feature("host_journey_planner"); }
    public static boolean isProductListFeatureEnabled() { return feature("host_product_list"); }
    public static boolean isFeatureAccessEnabled() { return feature("host_tracker"); }

    // Hooks of the library's screens and syncs; the AVV backends add nothing to them.
    public static void initialize() { }
    public static void startManagement() { }
    public static void endManagement() { }
    public static void prepareFingerprint() { }
    public static void setupFingerprint() { }
    public static void startFingerprintAuth() { }
    public static void finish() { }
    public static void prepare() { }
    public static void refresh() { }
    public static void shutdown() { }
    public static void resetCart() { }
    public static void clearProducts() { }
    public static void prepareProducts() { }
    public static void prepareLocationSearch() { }
    public static void requestLocationUpdates() { }
    public static void enableStationGeolocation() { }
    public static void loadPersonalization() { }
    public static void notifyTicketDownloaded() { }
    public static void logLoginShown() { }
    public static void logTConnectLoginShown() { }
    public static void logStayLoggedInShown() { }
    public static void logRegisterButtonShown() { }
    public static void logRegisterOpened() { }
    public static void logForgotPasswordHidden() { }
    public static void logForgotPasswordTapped() { }
    public static void logForgotPasswordWebviewOpened() { }
    public static void logForgotPasswordWebviewShown() { }
    public final void checkAccount() { }
    public final void checkSessionState() { }
    public final void checkTicketState() { }
    public final void checkTicketReload() { }
    public final void checkTicketDownload() { }
    public final void ensureLoaded() { }
    public final void notifyChanged() { }
    public final void refreshSession() { }
    public final void refreshCartBadge() { }
    public final void updateLoginViews() { }
    public final void updateTitleBar() { }

    /** The key that identifies this backend and that stored rows carry. */
    public final String getBackendKey() {
        return backendKey;
    }

    public final String getDescription() {
        return description;
    }

    /** The key of the request and response signatures. */
    public abstract String getSignatureKey();

    /** The secret the static catalogue is encrypted with. */
    public abstract String getCipherSecret();

    /** The time zone of the shop's date texts. */
    public static TimeZone getTimeZone() {
        return BackendManager.getInstance().timeZone;
    }

    /** Forgets the current backend's base URL, so the next request reads its setting again. */
    public static void reset() {
        Backend backend = BackendManager.getInstance();
        synchronized (backend) {
            backend.baseUrl = null;
        }
    }

    public final String getVersion() {
        return API_VERSION;
    }

    /** The style of the library's screens (looked up by name, see UiUtils.getThemeStyleId). */
    public String getThemeName() {
        return "ThemeDefault";
    }

    /** The layout (by name) that frames a block of products; see ResourceUtils. */
    public String getProductLayoutBlock() {
        return "rentero_layoutblock_default";
    }

    /** The layout (by name) that frames a block of tickets. */
    public String getTicketLayoutBlock() {
        return "rentero_layoutblock_default";
    }

    /**
     * From this time on (ms) every ticket's signatures are checked on display (0: only signed
     * tickets are checked).
     */
    public final long getSignatureValidationStart() {
        return features.contains("ticket_signature_check") ? 1 : 0;
    }

    /** The ticket screen offers a receipt (1) or not (0). */
    public final int getRequestReceiptMode() {
        return features.contains("request_receipt") ? 1 : 0;
    }

    /** The ticket screen offers to buy the ticket again (1) or not (0). */
    public final int getBuyAgainMode() {
        return features.contains("buy_again") ? 1 : 0;
    }

    /** A tap on the ticket toggles full screen brightness (1) or not (0). */
    public final int getScreenBrightnessMode() {
        return features.contains("screen_brightness") ? 1 : 0;
    }

    /** The brightness toggle also zooms the code (1) or not (0). */
    public final int getScreenBrightnessZoomMode() {
        return features.contains("screen_brightness_zoom") ? 1 : 0;
    }

    /** The host app's credentials for this backend (RenteroLibrary.updateBackend). */
    public final void setUsername(String username) {
        this.username = username;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public static String getClientName() {
        return "RenteroMobileShop";
    }

    public static String getClientVersion() {
        return API_VERSION;
    }

    public static String getClientInfo() {
        return "Android " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.MODEL + ")";
    }

    public final String getUserAgent() {
        return "RenteroMobileShop/" + API_VERSION + " (Android; " + backendKey + ")";
    }

    private synchronized URL base() {
        if (baseUrl == null) {
            baseUrl = BackendManager.getContext().getString(baseUrlSetting);
        }
        try {
            return new URL(baseUrl);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Backend URL setting of " + backendKey + " is not a URL: " + baseUrl, e);
        }
    }

    private URL url(String path) {
        try {
            return new URL(base(), path);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public final String getProtocol() {
        return base().getProtocol();
    }

    public final String getHost() {
        return base().getHost();
    }

    public final URL getConfigUrl() { return url("account/config"); }
    public final URL getLoginUrl() { return url("account/login"); }
    public final URL getUserUrl() { return url("account/user"); }
    public final URL getUsernameUrl() { return url("account/registration-mail"); }
    public final URL getAccessTokenUrl() { return url("booking/access-token"); }
    public final URL getBookingStatusUrl() { return url("booking/status"); }
    public final URL getDefaultSettingsUrl() { return url("booking/settings"); }
    public final URL getJsonObjectUrl() { return url("booking/object"); }
    public final URL getCartUrl() { return url("cart"); }
    public final URL getBuyUrl() { return url("buy"); }
    public final URL getBalanceUrl() { return url("info/balance"); }
    public final URL getServiceInfoUrl() { return url("info/service"); }
    public final URL getSettingsUrl() { return url("info/settings"); }
    public final URL getLogUrl() { return url("log"); }
    public final URL getPaymentListUrl() { return url("payment/list"); }
    public final URL getPaymentAddUrl() { return url("payment/add"); }
    public final URL getPaymentRemoveUrl() { return url("payment/remove"); }
    public final URL getPaymentDefaultSetUrl() { return url("payment/default"); }
    public final URL getPaymentQueryUrl() { return url("payment/query"); }
    public final URL getManifestUrl() { return url("manifest"); }
    public final URL getProductCatalogUrl() { return url("products"); }
    public final URL getTicketParametersUrl() { return url("products/presets"); }
    public final URL getProductRelationUrl() { return url("products/relation"); }
    public final URL getStaticManifestUrl(String language) { return url("static/manifest-" + language + ".bin"); }
    public final URL getStaticProductUrl(String language) { return url("static/products-" + language + ".bin"); }
    public final URL getReceiptUrl() { return url("receipt"); }
    public final URL getResourceListUrl() { return url("resources"); }
    public final URL getAnonymousTicketUrl() { return url("tickets/sync"); }
    public final URL getTicketListUrl() { return url("tickets/list"); }
}
