package de.norlalin.htd.android.lib.pauswahl.obj;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.pauswahl.DateTimePickerFragment;
import de.norlalin.htd.android.lib.pauswahl.DestinationFragment;
import de.norlalin.htd.android.lib.pauswahl.ZoneFragment;
import de.norlalin.htd.android.lib.ui.SelectPaymentFragment;
import de.norlalin.htd.android.lib.util.ProfileUtil;

import java.util.Arrays;

/**
 * The screen for the next choice of the ticket being chosen (see {@link Selection} for the
 * codes); the payment choice, with the product's price, when none is left. Without arguments it
 * goes on from the given screen: the choice that screen made is dropped.
 */
public final class PauswahlFragmentFactory {
    private PauswahlFragmentFactory() {
    }

    public static BaseFragment create(Bundle args, Fragment current) {
        if (args == null) {
            Bundle before = current == null || current.getArguments() == null ? new Bundle() : current.getArguments();
            int[] params = before.getIntArray("nextParams");
            args = new Bundle();
            args.putIntArray("nextParams", params == null || params.length == 0 ? new int[0]
                    : Arrays.copyOfRange(params, 1, params.length));
            args.putString("currTicket", AppHelper.getSelection().getCurrentTicket());
        }
        int[] params = args.getIntArray("nextParams");
        BaseFragment next;
        if (params == null || params.length == 0) {
            next = new SelectPaymentFragment();
            args.putString("price", price(AppHelper.getSelection()));
        } else {
            switch (params[0]) {
                case 1:
                case 2:
                case 3:
                    next = new DateTimePickerFragment();
                    args.putInt("keyInputVfdType", params[0] == 1 ? 3 : params[0] - 1);
                    break;
                case 4:
                    next = new ZoneFragment();
                    break;
                case 5:
                    next = new DestinationFragment();
                    break;
                default:
                    next = new SelectPaymentFragment();
                    break;
            }
        }
        next.setArguments(args);
        return next;
    }

    /** The price of the product whose values (slots 0-5) the selection holds; "" for none. */
    private static String price(Selection selection) {
        for (Object o : ProfileUtil.getInstance(AppHelper.getContext()).getTicketTypeItems()) {
            ProductItem p = (ProductItem) o;
            boolean same = true;
            for (int i = 0; i <= 5; i++) {
                same &= p.getData()[i] == selection.values[i];
            }
            if (same) {
                return p.getPrice();
            }
        }
        return "";
    }
}
