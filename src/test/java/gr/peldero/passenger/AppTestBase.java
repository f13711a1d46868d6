package gr.peldero.passenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import gr.peldero.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in for each test and points the app at it; helpers to drive the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startBackend() {
        server = BackendServer.start();
        System.setProperty("passenger.backend.url", server.backendUrl());
        System.setProperty("passenger.qr.url", server.qrUrl());
        // A paused choreographer runs frames only when the looper clock is moved on, so helpers
        // that expect a redraw must idle for a span of time.
        ShadowChoreographer.setPaused(true);
        // These statics outlive a test in the same process; clearing them stops one test's login,
        // promo mode or notices from reaching the next.
        MainActivity.user = null;
        MainActivity.loadBookingFR = false;
        Utils.USE_PROMO = false;
        Utils.noticeGr = Utils.noticeEn = Utils.noticeMemberGr = Utils.noticeMemberEn = "";
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (network replies arrive on background threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        // The 20-second limit is wall-clock time. Each pass moves the main looper clock on by 100
        // ms and sleeps 10 ms of real time so background threads can finish.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending background work and its replies run for a while. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1500;
        // The condition depends only on time, so this always runs for about 1.5 real seconds while
        // idling the looper.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Starts LoginScreen, the launcher activity, as a user does. */
    protected static LoginScreen launch() {
        return Robolectric.buildActivity(LoginScreen.class).setup().get();
    }

    /** Starts the activity that the given one started last, with the intent it passed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        // The started class name is the failure message, so a wrong start shows what was started
        // instead.
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Clicks a view, then lets frames run (a pending layout holds the main looper's messages back until a frame). */
    protected static void tap(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Unlike tap, this ignores performClick's result and runs only the messages already due,
     * without moving the clock on.
     */
    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
