package de.rendavia.mticket.backend;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimeZone;

/**
 * One shop server: its key, the setting (a string resource) that names its base URL, the secrets
 * its signed protocol uses and its time zone. The URL getters add fixed paths to the base URL.
 */
public abstract class Backend {

    /** The shop API version this library speaks. */
    public static final String API_VERSION = "3.7";

    private final String backendKey;
    private final int baseUrlSetting;
    private final String description;
    private final TimeZone timeZone;
    private String baseUrl;

    protected Backend(String backendKey, int baseUrlSetting, String description, String timeZone) {
        this.backendKey = backendKey;
        this.baseUrlSetting = baseUrlSetting;
        this.description = description;
        this.timeZone = TimeZone.getTimeZone(timeZone);
    }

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
        BackendManager.getInstance().baseUrl = null;
    }

    public final String getVersion() {
        return API_VERSION;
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
