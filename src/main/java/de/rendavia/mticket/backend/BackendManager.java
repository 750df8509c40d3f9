package de.rendavia.mticket.backend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.android.libesp.MobileShopPrefs;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rentero.mobile.android.BackendRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The backends of de.rentero.mobile.android.BackendRegistry and the current one. The registry is
 * read on first use, so a backend can be chosen by key before anything else ran.
 */
public final class BackendManager {

    private static Context context;
    private static Backend current;

    private BackendManager() {
    }

    /**
     * Keeps the application context; the current backend becomes the one saved last, if any.
     */
    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext();
        if (current == null) {
            current = getBackend(MobileShopPrefs.getString(context, MobileShopPrefKey.BACKEND_KEY, null));
        }
    }

    static synchronized Context getContext() {
        if (context == null) {
            throw new IllegalStateException("BackendManager has no context: set a backend or call init first");
        }
        return context;
    }

    public static List<Backend> getBackends() {
        return Arrays.asList(BackendRegistry.backends);
    }

    public static Set<String> getBackendKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (Backend b : BackendRegistry.backends) {
            keys.add(b.getBackendKey());
        }
        return keys;
    }

    public static boolean isValidBackendKey(String key) {
        return getBackend(key) != null;
    }

    /** The backend with this key, or null. */
    public static Backend getBackend(String key) {
        for (Backend b : BackendRegistry.backends) {
            if (b.getBackendKey().equals(key)) {
                return b;
            }
        }
        return null;
    }

    /** The current backend; the first registered one until another is set. */
    public static synchronized Backend getInstance() {
        return current != null ? current : BackendRegistry.backends[0];
    }

    public static synchronized void setCurrentBackend(Context ctx, Backend backend) {
        context = ctx.getApplicationContext();
        current = backend;
    }

    /** Remembers the current backend for the next start. */
    public static void saveBackend(Context ctx) {
        MobileShopPrefs.setString(ctx, MobileShopPrefKey.BACKEND_KEY, getInstance().getBackendKey());
    }

    /** Lists the backends in the order of getBackends(), the current one checked. */
    public static AlertDialog showBackendChoiceDialog(Activity activity, String title, DialogInterface.OnClickListener listener) {
        List<Backend> backends = getBackends();
        String[] names = new String[backends.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = backends.get(i).getDescription();
        }
        return new AlertDialog.Builder(activity).setTitle(title)
                .setSingleChoiceItems(names, backends.indexOf(getInstance()), listener).show();
    }
}
