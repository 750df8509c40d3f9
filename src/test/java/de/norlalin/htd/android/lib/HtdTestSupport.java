package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/** Starts HTDActivity and waits for the library's background requests to the stand-in. */
final class HtdTestSupport {
    private HtdTestSupport() {
    }

    static HTDActivity start(int startCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HTDActivity.class);
        if (startCode != 0) {
            intent.putExtra("startWithFragment", startCode);
        }
        HTDActivity activity = Robolectric.buildActivity(HTDActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static Fragment screen(HTDActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.htd_content);
    }

    /** Runs the main looper until the condition holds (requests run on background threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
