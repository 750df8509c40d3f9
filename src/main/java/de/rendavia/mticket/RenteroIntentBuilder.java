package de.rendavia.mticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.model.cart.TicketParameters;

/**
 * Builds the intent that opens RenteroActivity on a screen: the action and its arguments travel
 * in one bundle under RenteroActivity.EXTRA_DATA, as RenteroLibraryFacade.routeAction reads it.
 */
public class RenteroIntentBuilder {

    private final Bundle data = new Bundle();

    private RenteroIntentBuilder action(RenteroLibrary.LibraryAction action) {
        data.putSerializable(RenteroLibrary.DATA_ACTION, action);
        return this;
    }

    /** The screen under the one shown (the root of the back stack). */
    public RenteroIntentBuilder rootAction(RenteroLibrary.LibraryAction action) {
        data.putSerializable(RenteroLibrary.DATA_TAB_INIT_ACTION, action);
        return this;
    }

    public RenteroIntentBuilder showProductList() {
        return action(RenteroLibrary.LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
    }

    public RenteroIntentBuilder showInfo() {
        return action(RenteroLibrary.LibraryAction.SHOW_INFO_SCREEN);
    }

    public RenteroIntentBuilder showPersonalData() {
        return action(RenteroLibrary.LibraryAction.SHOW_PERSONAL_DATA_SCREEN);
    }

    public RenteroIntentBuilder showLogin() {
        return action(RenteroLibrary.LibraryAction.SHOW_LOGIN_SCREEN);
    }

    public RenteroIntentBuilder showTicketsTab(TicketListTabId tab) {
        data.putInt(RenteroLibrary.DATA_TICKETLIST_TAB, tab.toInt());
        return action(RenteroLibrary.LibraryAction.SHOW_TICKET_LIST_SCREEN);
    }

    public RenteroIntentBuilder requestReceipt(String purchaseId) {
        data.putString(ReceiptFragment.PURCHASE_ID_KEY, purchaseId);
        return action(RenteroLibrary.LibraryAction.SHOW_REQUEST_RECEIPT);
    }

    /** The product form filled with the parameters of a ticket (buy again). */
    public RenteroIntentBuilder privShowProduct(TicketParameters parameters, String origin) {
        data.putParcelable(ProductFragment.CART_PRODUCT_KEY, parameters);
        data.putString("origin", origin);
        return action(RenteroLibrary.LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /** The product form of a product, filled with the cart product JSON if given. */
    public RenteroIntentBuilder privShowProduct(long productId, String cartProductJson, String origin) {
        data.putLong("product_id", productId);
        data.putString(ProductFragment.CART_PRODUCT_KEY, cartProductJson);
        data.putString("origin", origin);
        return action(RenteroLibrary.LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /** The product form of a favourite shown in the products widget. */
    public RenteroIntentBuilder privShowWidgetFavorite(long favoriteId, String cartProductJson) {
        data.putLong(ProductFragment.FAVOURITE_ID_KEY, favoriteId);
        data.putString(ProductFragment.CART_PRODUCT_KEY, cartProductJson);
        data.putString("origin", "widget_favorite");
        return action(RenteroLibrary.LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    public Bundle createData() {
        return data;
    }

    public Intent create(Context context) {
        Intent intent = new Intent(context, RenteroActivity.class);
        intent.putExtra(RenteroActivity.EXTRA_DATA, data);
        return intent;
    }

    public void startActivity(Context context) {
        Intent intent = create(context);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
