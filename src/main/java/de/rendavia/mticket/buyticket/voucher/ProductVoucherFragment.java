/*
 * Handles the screen where a voucher code is typed in, or filled from a barcode link kept in
 * preferences. The code is sent to the backend as a cart price request, and the user is routed to
 * the product the voucher unlocks. onStart reads a pending link from preferences and fills the
 * field, and onStop deletes that preference, so a link is applied only once. onClick backs up the
 * current cart request and response, puts the entered code in place of the cart's vouchers, and
 * runs a ConfirmRequest in an AbstractRequestTask. Its onSuccess either restores the backups when
 * the backend reports errors, or passes the matching CartVoucher to handleCartItem. handleCartItem
 * then opens a product screen, the summary, a chooser dialog or an error dialog.
 */
package de.rendavia.mticket.buyticket.voucher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.BuyFlowFragment;
import de.rendavia.mticket.AbstractRequestTask;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.cart.CartPriceData;
import de.rendavia.mticket.model.cart.CartPriceRequest;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.cart.CartVoucher;
import de.rendavia.mticket.model.cart.CartVoucherProduct;
import de.rendavia.mticket.model.cart.TicketParameters;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.productcache.ProductDao;
import de.rendavia.mticket.request.cart.ConfirmRequest;
import de.rendavia.mticket.view.ThemeButton;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * ProductVoucherFragment class, responsible for the screen where user can enter a product voucher.
 * </p>
 * It sends the voucher to the backend and lets the user continue with the product(s) the
 * voucher belongs to.
 *
 */
public class ProductVoucherFragment extends BuyFlowFragment implements View.OnClickListener {

    public static final String TAG = ProductVoucherFragment.class.getSimpleName();

    /**
     * Request code given to the scanner as its target-fragment request code; onActivityResult
     * matches on it to tell scanner results apart from results it forwards to super.
     */
    private static int REQUEST_CODE_BARCODE = 28;

    private View rootView;
    private ThemeButton proceedButton;
    private TextView textWithQr;
    private TextView textWithoutQr;
    private TextView scanCreditCardButton;
    private TextView voucherEditText;

    /**
     * The task currently running; onReset compares itself against this field so that only the
     * current task clears it.
     */
    AbstractRequestTask<CartPriceResponse> cartPriceTask;
    /**
     * The last code submitted or read from a link; when the response holds several vouchers, it
     * picks the one that belongs to this submission.
     */
    String voucherCode;
    /**
     * Backups of the cart request and response taken just before sending, so that a backend error
     * can put the cart back as it was.
     */
    CartPriceRequest savedCartPriceRequestBody;
    CartPriceResponse savedCartPriceResponse;

    /**
     * Built on the first proceed click and reused for later requests.
     */
    ProgressDialog progressDialog;

    public ProductVoucherFragment() {
        super();
    }

    public ProductVoucherFragment(CartContextProvider cartCreationType) {
        super(cartCreationType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The inflated view is cached, so inflation and listener wiring happen once and later
        // calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_product_voucher, container, false);

            proceedButton = (ThemeButton) rootView.findViewById(R.id.button_product_voucher_button_proceed);
            textWithQr = (TextView) rootView.findViewById(R.id.text_product_voucher_with_qr);
            textWithoutQr = (TextView) rootView.findViewById(R.id.text_product_voucher_without_qr);
            scanCreditCardButton = (TextView) rootView.findViewById(R.id.rentero_scan_credit_card);
            voucherEditText = (TextView) rootView.findViewById(R.id.rentero_product_voucher_edittext);

            proceedButton.setOnClickListener(this);
            scanCreditCardButton.setOnClickListener(this);

            BackendManager.getInstance();
            Backend.isScanDisabled();
            // The QR hint and the scan button are hidden and the manual-entry text is shown, so
            // the visible screen offers typing the code.
            textWithQr.setVisibility(View.GONE);
            textWithoutQr.setVisibility(View.VISIBLE);
            scanCreditCardButton.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    protected void setupNavigation() {
        // Earlier navigation state is cleared before back is disabled and the title is set.
        getNavigationController().reset();
        getNavigationController().setBackEnabled(false);
        getNavigationController().setTitle(R.string.headline_product_voucher);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null default means no voucher link is pending and the field is left as it is.
        String voucherLinkUri = PrefsHelper.getString(getContext(), MobileShopPrefKey.VOUCHER_LINK_URI, null);
        if (voucherLinkUri != null) {
            Uri linkUri = Uri.parse(voucherLinkUri);
            // Only links whose host matches the current backend host are accepted, and their last
            // path segment becomes the code. For example, a link to that host ending in /ABC123
            // fills the field with ABC123. Any other host shows an error dialog and leaves the
            // code unchanged.
            if (UriHelper.hostMatches(linkUri, BackendManager.getInstance().getHost())) {
                voucherCode = UriHelper.getLastPathSegment(linkUri);
                voucherEditText.setText(voucherCode);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getContext().getResources().getString(R.string.error));
                builder.setMessage(getString(R.string.rentero_barcode_contains_no_voucher));
                builder.setPositiveButton(R.string.dialog_set, null);
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    public void onStop() {
        // The pending link is removed before the fragment stops, so the same link is not applied
        // again the next time onStart runs.
        PrefsHelper.remove(getContext(), MobileShopPrefKey.VOUCHER_LINK_URI);
        super.onStop();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_BARCODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The scan result is not applied here; it is stored as the pending voucher link,
                // and the next onStart checks its host and fills the field.
                Uri barcodeUri = Uri.parse(data.getStringExtra(BarcodeScannerFragment.SCAN_RESULT_EXTRA));
                PrefsHelper.setString(getContext(),
                        MobileShopPrefKey.VOUCHER_LINK_URI, barcodeUri.toString());
            }
        } else {
            // Results with any other request code are passed on unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_product_voucher_button_proceed) {
            String localVoucherCode = voucherEditText.getText().toString();
            if (localVoucherCode != null) {
                // remember this voucher
                voucherCode = localVoucherCode;

                // makes a backup first
                savedCartPriceRequestBody = getCartPriceRequestBody();
                savedCartPriceResponse = getCartPriceResponse();

                // body is the same object as the backup, so the setVouchers call below also
                // changes the saved request; this is why the original voucher list is kept
                // separately in savedVouchers for the error path.
                CartPriceRequest body = savedCartPriceRequestBody;
                if (body == null) {
                    throw new IllegalStateException("body == null");
                }
                final List<CartVoucher> savedVouchers = body.getCart().getVouchers();

                // The dialog cannot be cancelled, so the user cannot act while the request is
                // running; it is dismissed in onSuccess or onReset.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle(R.string.dialog_progress_wait_title);
                    progressDialog.setMessage(getString(R.string.dialog_cart_udpate));
                    progressDialog.setCancelable(false);
                }
                progressDialog.show();

                // The cart's vouchers are replaced by exactly one entry, the code just entered.
                List<CartVoucher> vouchers = new ArrayList<>(1);
                vouchers.add(new CartVoucher(localVoucherCode));
                body.getCart().setVouchers(vouchers);

                // is there an authenticated user?
                boolean autoAdmission = LoginHelper.hasCredentials(getContext()) ||
                        LoginHelper.getAuthType(getContext()).equals(MobileShopAuthType.ANONYMOUS);
                // The last argument is 1 when credentials are stored or the auth type is
                // anonymous, and 0 otherwise.
                ConfirmRequest request = new ConfirmRequest(getActivity(), body, autoAdmission ? 1 : 0);

                // The task is kept in cartPriceTask so that onReset can tell whether it is still
                // the current one.
                cartPriceTask = new AbstractRequestTask<CartPriceResponse>(getActivity(), mActivity, mActivity) {

                    @Override
                    protected final void onSuccess(CartPriceResponse cartPriceResponse) {
                        // The new response is stored before the error check; if errors are found,
                        // the backup response is put back below.
                        setCartPriceResponse(cartPriceResponse);
                        setCartAuthType(LoginHelper.getAuthType(getContext()));

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // check for errors from backend
                        if (cartPriceResponse.getCart().getSummary().getErrors() != null &&
                                cartPriceResponse.getCart().getSummary().getErrors().size() != 0) {
                            // Any non-empty error list in the summary counts as a failed voucher.
                            LogCat.e(TAG, "handleCartPriceResponse cartResponse.getCart()" +
                                    ".getSummary().getErrors() != null");

                            List<BuyItem> buyItemErrors =
                                    cartPriceResponse.getCart().getSummary().getErrors();
                            String messageText = getContext().getResources().getString(R.string
                                    .text_product_voucher_dialog_error_message);

                            // A single error shows its own message; two or more fall back to the
                            // generic voucher error text.
                            if (buyItemErrors.size() == 1) {
                                messageText = buyItemErrors.get(0).getMessage();
                            }

                            showMessageDialog(getContext().getResources().getString(R.string
                                            .text_product_voucher_dialog_error_title),
                                    messageText);
                            // reset with backups
                            setCartPriceRequestBody(savedCartPriceRequestBody);
                            setCartPriceResponse(savedCartPriceResponse);
                            // The restored body object had its vouchers replaced above, so its
                            // original voucher list is set back explicitly.
                            getCartPriceRequestBody().getCart().setVouchers(savedVouchers);
                            return;
                        }

                        // carry the voucher state of the response over into the next request
                        final CartPriceData data = getCartPriceResponse().getCart();
                        // If the response carries no cart data, copying the voucher state is
                        // skipped.
                        if (data != null) {
                            getCartPriceRequestBody().getCart().setVoucherState(data.getVoucherState());
                        }

                        // handle request
                        int productsFound = getCartPriceRequestBody().getCart().getVouchers().size();
                        // The count is taken from the vouchers in the current request body. With
                        // one voucher, it is handled directly; with several, the one whose code
                        // equals voucherCode is chosen.
                        if (productsFound == 1) {
                            // check if this product was found or it is inactive
                            CartVoucher productFound = getCartPriceRequestBody().getCart().getVouchers().get(0);
                            handleCartItem(productFound);
                        } else if (productsFound > 1) {
                            // get voucherCode -> productModelId
                            List<CartVoucher> foundVouchers = getCartPriceRequestBody().getCart().getVouchers();
                            // Holds the code from the proceed click or from a link; the loop below
                            // compares it with each voucher's code and stops at the first match.
                            String localVoucher = voucherCode;

                            // if we have more than one voucher product found than we
                            // have to find to which voucher the response belongs to
                            CartVoucher voucherFromResponse = null;
                            for (CartVoucher voucher : foundVouchers) {
                                if (localVoucher.equals(voucher.getCode())) {
                                    voucherFromResponse = voucher;
                                    break;
                                }
                            }

                            handleCartItem(voucherFromResponse);
                        } else {
                            // With no vouchers at all, a dialog appears only if the summary
                            // carries an error list; a single error's text replaces the generic
                            // message.
                            List<BuyItem> buyItemErrors =
                                    cartPriceResponse.getCart().getSummary().getErrors();
                            String messageText = getContext().getResources().getString(R.string
                                    .text_product_voucher_dialog_error_message);

                            if (buyItemErrors != null) {
                                if (buyItemErrors.size() == 1) {
                                    messageText = buyItemErrors.get(0).getMessage();
                                }

                                showMessageDialog(getContext().getResources().getString(R.string
                                                .text_product_voucher_dialog_error_title),
                                        messageText);
                            }
                        }
                    }

                    @Override
                    protected final void onReset() {
                        // Only the task still registered as current clears the field and dismisses
                        // the dialog, so a reset of an older task cannot close the dialog of a
                        // newer request.
                        if (cartPriceTask == this) {
                            cartPriceTask = null;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                        super.onReset();
                    }

                }.execute(request);
            }

        } else if (v.getId() == R.id.rentero_scan_credit_card) {
            // The scanner opens right away if the camera permission is granted; otherwise
            // permission is requested with code 250, which onRequestPermissionsResult checks.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startBarcodeScanner();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 250);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds this screen's menu items before the superclass adds its own.
        inflater.inflate(R.menu.product_voucher, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void startBarcodeScanner() {
        LogCat.v(TAG, "startBarcodeScannerFragment requestCode= " + REQUEST_CODE_BARCODE);

        BarcodeScannerFragment barcodeScannerFragment = new BarcodeScannerFragment();
        // Registering this fragment as the target with REQUEST_CODE_BARCODE routes the scan result
        // back into onActivityResult.
        barcodeScannerFragment.setTargetFragment(ProductVoucherFragment.this, REQUEST_CODE_BARCODE);

        startFragment(barcodeScannerFragment, BarcodeScannerFragment.TAG);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The scanner starts only when the result is for code 250 and the first grant is positive;
        // a denial or an empty result does nothing.
        if (requestCode == 250 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startBarcodeScanner();
        }
    }

    /**
     * Used to handle the retrieved voucher/product_ids from the backend request.
     * <br>
     * It can handle 3 options:
     * 1. productFound.getProducts().size() == 1 => When one product was retrieved.
     * 2. productFound.getProducts().size() > 1  => When more than one product was retrieved (user
     *    has to select one)
     * 3. other                                  => When an invalid product/voucher was retrieved from
     *    backend(s).
     * @param productFound {@code CartVoucher} object with all the necessary information
     */
    private void handleCartItem(CartVoucher productFound) {
        // productFound must be non-null, and the size of its product list decides which of the
        // three routes is taken.
        final List<CartVoucherProduct> products = productFound.getProducts();
        int productsFoundSize = products.size();

        // One product: if it is already in the cart, the summary is shown; if it is in the local
        // product cache, its product screen opens; otherwise a no-product dialog appears.
        if (productsFoundSize == 1) {
            // check if there is already this product added
            if (isProductInCart(products.get(0))) {
                showSummaryFragment();
            } else {
                if (isProductLocallyAvailable(products.get(0))) {
                    openBuyTicketFragment(products.get(0).getProductId());
                    // Returning here skips the no-product dialog below.
                    return;
                }
                showMessageDialog(getContext().getResources().getString(R.string
                                .text_no_product_voucher_dialog_title),
                        getContext().getResources().getString(R.string
                                .text_no_product_voucher_dialog_message));
            }

        } else if (productsFoundSize > 1) {
            // user must select between the products, and then open the
            // buy choose version fragment
            int selectedContainedItemIndex = -1;

            // The index of the last product already in the cart is kept; any match at all leads to
            // the summary instead of the chooser.
            int productIndex = 0;
            for (CartVoucherProduct product : products) {
                if (isProductInCart(product)) {
                    selectedContainedItemIndex = productIndex;
                }
                productIndex++;
            }

            // was there any new item added previously?
            if (selectedContainedItemIndex != -1) {
                showSummaryFragment();
            } else {
                // Each label is the cached ticket name if the product is available locally, and
                // its numeric id otherwise. For example, product 12 cached as Day Ticket and
                // product 15 not cached are listed as Day Ticket and 15.
                List<String> mListItems = new ArrayList<>();
                for (CartVoucherProduct item : products) {
                    // the dialog items keep the order of the voucher's products
                    mListItems.add(isProductLocallyAvailable(item)
                            ? ProductDao.findProduct(getActivity().getApplicationContext(),
                            item.getProductId()).getTicketName()
                            : String.valueOf(item.getProductId()));
                }

                ArrayAdapter<String> adapter =
                        new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                                mListItems);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getContext().getResources().getString(R.string
                        .text_product_voucher_dialog_choose_product_title));
                builder.setCancelable(true);

                // The first entry starts out checked, and tapping an entry chooses it at once.
                builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes products directly because the labels were built in the
                        // same order; an entry missing from the cache just closes the dialog.
                        if (isProductLocallyAvailable(products.get(which))) {
                            openBuyTicketFragment(products.get(which).getProductId());
                        }
                        dialog.dismiss();

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        } else {
            // no products found, or invalid, or no permission
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getResources().getString(R.string
                    .text_no_product_voucher_dialog_title));
            builder.setCancelable(true);
            builder.setMessage(getContext().getResources().getString(R.string
                    .text_no_product_voucher_dialog_message));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Confirming this error also pops the back stack, leaving the voucher screen.
                    mActivity.getEosFragmentManager().popBackStack();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Returns true once any ticket in the current request body has the same product id; an empty
     * ticket list yields false.
     */
    private boolean isProductInCart(CartVoucherProduct productPriceInfos) {
        boolean isAlreadyAdded = false;
        final List<TicketParameters> ticketParameters = getCartPriceRequestBody().getCart().getTickets();
        for (TicketParameters item : ticketParameters) {
            if (item.getProductId() == productPriceInfos.getProductId()) {
                isAlreadyAdded = true;
                break;
            }
        }
        return isAlreadyAdded;
    }

    private boolean isProductLocallyAvailable(CartVoucherProduct productPriceInfos) {
        // The product counts as available exactly when the local product cache returns an entry
        // for its id.
        return ProductDao.findProduct(getActivity().getApplicationContext(), productPriceInfos.getProductId()) != null;
    }

    private void openBuyTicketFragment(int productId) {
        ProductFragment fragment =
                new ProductFragment(getConFragment(),
                        productId, null);

        // The product screen is opened with the origin argument set to direct.
        fragment.initArguments().putString("origin", "direct");

        // The voucher screen is popped before the product screen is shown in its place.
        mActivity.getEosFragmentManager().popBackStack();
        mActivity.getEosFragmentManager().showFragment(fragment,
                ProductFragment.TAG);
    }


    /**
     * A helper method to show the message dialog with the given parameters.
     *
     * @param title Title of the message dialog
     * @param message Message in the message dialog
     */
    final void showMessageDialog(String title, String message) {
        // A cancellable dialog whose OK button only dismisses it; it is used for the voucher error
        // and no-product messages.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
