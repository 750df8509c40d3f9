package de.rendavia.mticket.buyticket.voucher;

import de.rendavia.mticket.BaseFragment;

/**
 * <p>
 * Fragment to scan a barcode. The scanned content is handed back to the target fragment
 * under {@link #SCAN_RESULT_EXTRA}.
 * </p>
 *
 */
public class BarcodeScannerFragment extends BaseFragment {


    public static final String TAG = BarcodeScannerFragment.class.getSimpleName();

    public static final String SCAN_RESULT_EXTRA = BarcodeScannerFragment.class.getName() + ".SCAN_RESULT";

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

}
