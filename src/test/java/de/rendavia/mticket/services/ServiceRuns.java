package de.rendavia.mticket.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the library's services as Android does for the intents the app starts them with: the
 * service is created, handles the intent on the calling thread, and is destroyed.
 */
public final class ServiceRuns {

    private ServiceRuns() {
    }

    /** The next intent the app started, which must be for this service. */
    public static Intent started(Class<?> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static <S extends BaseHttpService> void run(Class<S> service, Intent intent) {
        ServiceController<S> controller = Robolectric.buildService(service, intent).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
    }

    /** A receiver without a handler: results arrive at once, on the service's threads. */
    public static final class Results extends ResultReceiver {
        public final List<Integer> codes = new ArrayList<>();
        public final List<Bundle> data = new ArrayList<>();

        public Results() {
            super(null);
        }

        @Override
        protected synchronized void onReceiveResult(int resultCode, Bundle resultData) {
            codes.add(resultCode);
            data.add(resultData);
        }

        public synchronized int last() {
            return codes.get(codes.size() - 1);
        }
    }
}
