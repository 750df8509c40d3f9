/*
 * Drives the app the way a launch from the home screen would, without asserting anything. launch
 * builds each started activity in turn, and the recursive dump prints the final window's view
 * tree. System properties choose the screen qualifiers, the first activity and an optional
 * screenshot path.
 */
package com.ixvatro.AVVCompanion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import standin.StandInServer;

/**
 * The start (README "Start"): starts the stand-in server, launches the manifest's MAIN/LAUNCHER
 * activity under Robolectric, follows the activities it starts to the screen it reaches, prints
 * that screen's view tree and, on request, writes a PNG. Not a test: its name matches none of
 * Surefire's default includes, so plain `mvn test` skips it. Run it with
 *   mvn -q test -Dtest=LaunchActivity [-Dactivity=de.norlalin.htd.android.lib.HTDActivity]
 *       [-Dshot=target/screen.png -Drobolectric.graphicsMode=NATIVE] [-Dqualifiers=w411dp-h731dp-xxhdpi]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivity {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        StandInServer.start();
        // Qualifiers are set before any activity is built, so they apply to every activity in the
        // chain.
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Context ctx = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        Intent intent;
        // With no activity property, the first activity that answers MAIN/LAUNCHER in the app's
        // own package is used.
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(ctx.getPackageName());
            List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            name = found.get(0).activityInfo.name;
        } else {
            // A named activity gets a plain MAIN intent without the launcher category.
            intent = new Intent(Intent.ACTION_MAIN);
        }
        intent.setClassName(ctx, name);
        Activity activity = null;
        // Follows at most five activities. The loop stops early when an activity starts none, and
        // activity then holds the last one built.
        for (int hops = 0; intent != null && hops < 5; hops++) {
            name = intent.getComponent().getClassName();
            activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
            // Runs queued main-thread work, so starts posted during setup are seen by
            // getNextStartedActivity.
            ShadowLooper.idleMainLooper();
            System.out.println("[launch] " + name + (activity.isFinishing() ? " (finished)" : ""));
            // This is null when the activity started nothing, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        // The decor view covers the whole window, action bar included.
        View root = activity.getWindow().getDecorView();
        System.out.println("[launch] " + name + " graphicsMode=" + System.getProperty("robolectric.graphicsMode", "LEGACY(default)")
                + " size=" + root.getWidth() + "x" + root.getHeight() + " arch=" + System.getProperty("os.arch"));
        dump(root, "");

        String shot = System.getProperty("shot", "");
        if (!shot.isEmpty()) {
            // Bitmap.createBitmap rejects a width or height of 0, so a root that was never laid
            // out cannot be captured.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(shot)) {
                // The quality 100 is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[launch] wrote " + shot);
            if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                System.out.println("[launch] note: LEGACY graphics draws backgrounds only, no text;"
                        + " add -Drobolectric.graphicsMode=NATIVE for a real picture");
            }
        }
    }

    private static void dump(View v, String indent) {
        String id = "";
        // Views without an id print no id part.
        if (v.getId() != View.NO_ID) {
            try {
                id = " id/" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " id=0x" + Integer.toHexString(v.getId());
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // VISIBLE prints nothing, GONE is named, and every other value prints as INVISIBLE.
        String vis = v.getVisibility() == View.VISIBLE ? "" : (v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        System.out.println(indent + v.getClass().getName() + id + text + " [" + v.getLeft() + "," + v.getTop() + " "
                + v.getWidth() + "x" + v.getHeight() + "]" + vis);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of children is indented by two more spaces.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
