/*
 * Provides a fixed, statically shared set of two backend instances: one live, one QS.
 */
package de.rentero.mobile.android;

import com.github.pxlplnt.androrm.seo.ridb.views.BackendAvvLive;
import com.github.pxlplnt.androrm.seo.ridb.views.BackendAvvQs;

import de.rendavia.mticket.backend.Backend;

/**
 * Verfügbare Backends (Live und QS).
 */
public final class BackendRegistry {

    /**
     * Created once at class load; index 0 is the live backend and index 1 the QS backend.
     */
    public static final Backend[] backends = {
            new BackendAvvLive(),
            new BackendAvvQs()
    };
}
