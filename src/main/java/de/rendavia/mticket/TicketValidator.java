/*
 * Decides at construction whether a stored ticket preset can still be bought. It loads the preset
 * by identifier, loads the preset's main product, and checks that product and, recursively, every
 * product chosen in its field matches. The outcome and the loaded objects are kept and afterwards
 * only read through the getters. A product counts as purchasable when it is not unsaleable, is
 * either purchasable via timetable or not visible, and, if both sale dates are set, the current
 * time lies between them.
 */
package de.rendavia.mticket;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.product.ProductSelection;
import de.rendavia.mticket.model.cart.TicketParameters;
import de.rendavia.mticket.productcache.ProductDao;
import de.rendavia.mticket.productcache.ProductPresetDao;

import java.util.Map;

public final class TicketValidator {

    private static final String TAG = ProductMatcher.class.getSimpleName();

    private final Context context;
    private final ProductDao productRepository;
    private final ProductPresetDao shopRepository;
    private boolean valid = false;
    private Product product;
    private ProductSelection ticket;

    public TicketValidator(Context context, String ticketIdentifier) {
        this.context = context;
        productRepository = new ProductDao(this.context, DatabaseProvider.getInstance(this.context));
        shopRepository = new ProductPresetDao(this.context, DatabaseProvider.getInstance(this.context));

        // A null identifier returns early, leaving valid false and both ticket and product null.
        if (ticketIdentifier == null || ticketIdentifier == null) {
            return;
        }

        // If no preset is found, valid stays false and product stays null.
        ticket = shopRepository.getByIdentifier(ticketIdentifier);
        if (ticket != null) {
            product = productRepository.getByProductId((long) ticket.getCartProduct().getProductId());
            valid = matchProducts(product, ticket.getCartProduct().getFieldMatches());
        }
    }

    /**
     * Each key of fieldMatches names a block element of the product, and each value deserializes
     * into TicketParameters whose product id that element must list. The referenced sub-product
     * must itself be purchasable and must pass this same check for any nested field matches. The
     * first failure returns false; a null fieldMatches means only the product itself is checked.
     */
    private boolean matchProducts(Product product, JsonObject fieldMatches) {
        if (product == null || !isPurchasable(product)) {
            return false;
        }

        if (fieldMatches != null) {
            for (Map.Entry<String, JsonElement> entry : fieldMatches.entrySet()) {

                BlockElement blockElementEntry = null;

                if (product != null) {
                    for (BlockElement sub : product.getAllElements()) {
                        if (sub.getName().equals(entry.getKey())) {
                            blockElementEntry = sub;
                            break;
                        }
                    }
                }

                TicketParameters ticketParameter = GsonProvider.getGson().fromJson(entry.getValue(), TicketParameters.class);

                if (blockElementEntry == null || !blockElementEntry.getProductIds().contains(ticketParameter.getProductId())) {
                    LogCat.w(TAG, "matchProduct SubProductId " + ticketParameter.getProductId() + " not found in field " + entry.getKey());
                    return false;
                }

                final Product subProduct = productRepository.getByProductId((long) ticketParameter.getProductId());
                if (!isPurchasable(subProduct)) {
                    LogCat.w(TAG, "matchProduct SubProductId " + ticketParameter.getProductId() + " is not purchasable via timetable");
                    return false;
                }

                if (ticketParameter.getFieldMatches() != null && !matchProducts(subProduct, ticketParameter.getFieldMatches())) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isPurchasable(Product product) {
        if (product == null) return false;

        // Example: a visible product that is not purchasable via timetable fails, while an
        // invisible product passes as long as it is not unsaleable.
        boolean valid = !product.isUnsaleable() && (product.isPurchasableViaTimetable() || !product.isVisible());
        // The sale window is inclusive at both ends and is compared against the time from
        // AppSyncHelper.getServerTimeMillis. If either date is missing, no date check applies.
        if (product.getSaleDateFrom() != null && product.getSaleDateTo() != null) {
            long now = AppSyncHelper.getServerTimeMillis(context);
            valid &= now >= product.getSaleDateFrom().getTime() && now <= product.getSaleDateTo().getTime();
        }
        return valid;

    }

    public boolean isValid() {
        return valid;
    }

    public Product getProduct() {
        return product;
    }

    public ProductSelection getTicket() {
        return ticket;
    }
}
