/*
 * Helpers shared by the Robolectric tests. They keep one StubServer in a static field across
 * tests, find started intents, assert an image's tint, and drain the main looper, either once or
 * repeatedly until a condition holds.
 */
package com.hw.productsearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.hw.productsearch.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Runs the stand-in server and the paused main looper, where Volley, Glide and Task listeners deliver. */
final class TestSupport {
    /**
     * The field is shared by every test in the JVM: startServer creates the server once, and later
     * calls reuse it until stopServer clears it.
     */
    private static HttpServer server;

    static void startServer() throws Exception {
        if (server == null) {
            // The port is taken from the app's R.string.server URL, so the app's own requests land
            // on this server.
            server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server)).getPort());
        }
    }

    static void stopServer() {
        if (server != null) {
            // stop(0) closes at once, without waiting for open exchanges; setting the field to
            // null lets a later startServer bind again.
            server.stop(0);
            server = null;
        }
    }

    /** The next intent the activity started for the given activity class, passing over others (the permission request). */
    static Intent nextStarted(Activity activity, Class<?> started) {
        // Each intent read here is taken off the shadow's queue, so intents skipped over are gone
        // for later calls; the method gives null once the queue is empty.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && started.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The image shows the drawable, tinted with the colour. */
    static void assertTinted(ImageView image, int drawable, int color) {
        assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
        // PorterDuffColorFilter compares its colour and mode, so this checks SRC_ATOP together
        // with the resolved colour value, not the resource id.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(image.getContext(), color), PorterDuff.Mode.SRC_ATOP),
                image.getColorFilter());
    }

    static void idle() {
        // Runs the main-looper tasks that are due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // The wait is limited to ten seconds of wall-clock time, not looper time, since the
        // awaited work runs on other threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is drained before each check, so callbacks posted by background threads
            // run before the condition is read.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The 20 ms sleep gives network threads time to post results between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
