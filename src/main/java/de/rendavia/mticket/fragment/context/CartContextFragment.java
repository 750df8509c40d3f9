/*
 * Keeps one CartContext for the app and persists it as JSON in the preferences. onAttach restores
 * it or starts a new one, onStop writes it back, and a logout wipes both the in-memory data and
 * the stored copy. Registration as a session listener in onCreate is paired with removal in
 * onDestroy.
 */
package de.rendavia.mticket.fragment.context;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopSession;
import de.rendavia.android.libesp.OnSessionChangedListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.common.SessionListenerHelper;

/**
 * Fragment holding a CartContext and persisting it in the preferences.
 */
public class CartContextFragment extends Fragment implements OnSessionChangedListener, CartContextProvider {

    private static final String TAG = CartContextFragment.class.getSimpleName();
    private CartContext cartContext;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity();
        SessionListenerHelper.addSessionListener(this);
    }

    @Override
    public void onStop() {
        // Complex map key serialization is needed because the product cache is keyed by
        // ShopReference objects; without it Gson would write each key as its toString() text.
        final Gson gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .create();

        final String cartContextJson = gson.toJson(cartContext);
        PrefsHelper.setString(getContext(), MobileShopPrefKey.CART_CONTEXT, cartContextJson);
        super.onStop();
    }

    @Override
    public void onAttach(final Context context) {
        // Attaching comes before onCreate and onStop in the fragment lifecycle, so the context is
        // in place before anything reads or writes it.
        super.onAttach(context);
        // restore a persisted cart context if there is one
        if (PrefsHelper.contains(getContext(), MobileShopPrefKey.CART_CONTEXT)) {
            final String json = PrefsHelper.getString(getContext(), MobileShopPrefKey.CART_CONTEXT, null);
            cartContext = GsonProvider.getGson().fromJson(json, CartContext.class);
        } else {
            cartContext = new CartContext();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        getActivity();
        MobileShopSession.removeSessionListener(this);
        super.onDestroy();
    }

    @Override
    public void onUserLoggedIn() {
    }

    @Override
    public void onUserLoggedOut() {
        // Logout clears the cart, while login leaves it untouched.
        clear();
    }

    @Override
    public final CartContext getCartContext() {
        // Returns the same instance every time, so all callers share and mutate one context.
        return cartContext;
    }

    @Override
    public final Fragment getFragment() {
        return this;
    }

    @Override
    public final void clear() {
        cartContext.clearData();
        // Only the stored copy is removed; the next onStop writes the now empty context again.
        PrefsHelper.remove(getContext(), MobileShopPrefKey.CART_CONTEXT);
    }
}
