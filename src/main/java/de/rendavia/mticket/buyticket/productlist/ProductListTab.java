package de.rendavia.mticket.buyticket.productlist;

/**
 * List of all tabs in the view pager
 * which will be used to set the current tab by restoring the last position in {@link ProductListPagerFragment#onStart()}.
 *
 */
public enum ProductListTab {

    /**
     * Tab which shows all products
     */
    PRODUCTS(0),

    /**
     * Tab which shows all favorite products
     */
    FAVORITES(1);

    /**
     * Persisted in preferences. Changing an ID changes which tab is restored from stored values.
     */
    private final int tabId;

    private ProductListTab(final int id) {
        this.tabId = id;
    }

    public static ProductListTab fromTabId(final int tabId) {
        for (final ProductListTab tab : ProductListTab.values()) {
            if (tab.tabId == tabId) {
                return tab;
            }
        }
        // Unknown IDs return null. Callers must supply their own default.
        return null;
    }

    public final int getTabId() {
        return this.tabId;
    }

}
