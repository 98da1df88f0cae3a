/*
 * These Robolectric tests check how Juggler runs delayed calls. A Juggler built on the application
 * runs its call on a timer thread once the delay has passed. A Juggler built on an activity posts
 * its call to the UI thread, where it runs only when the main looper is idled. clearAll drops
 * every call that has not run yet, including one already posted to the UI thread.
 */
package com.beldetia.btconfig.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JugglerTest {
    /**
     * Each marked call appends its name and its thread here; a StringBuffer is used because the
     * appends can come from a timer thread while the test thread reads.
     */
    final StringBuffer ran = new StringBuffer();

    Runnable mark(final String name) {
        return new Runnable() {
            public void run() {
                // A call run on the main looper's thread is tagged "@ui"; any other thread is
                // tagged "@timer".
                ran.append(name).append(Thread.currentThread() == Looper.getMainLooper().getThread() ? "@ui " : "@timer ");
            }
        };
    }

    /** Waits until a Timer thread has posted a call to the UI thread. */
    static void awaitPost() throws InterruptedException {
        // Polls about once a millisecond, at most 2000 times, so it waits roughly two seconds at
        // most. It stops as soon as the main looper has a queued message, which means the timer
        // thread has posted.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(1);
    }

    Juggler onActivity() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs the activity's own startup messages first, so awaitPost sees only the Juggler's
        // post.
        ShadowLooper.idleMainLooper();
        return new Juggler(a);
    }

    @Test
    public void aCallRunsOnceItsDelayHasPassed() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        long t0 = System.nanoTime();
        new Juggler(RuntimeEnvironment.getApplication()).delayCall(new Runnable() {
            public void run() {
                mark("a").run();
                done.countDown();
            }
        }, 30);
        assertTrue(done.await(2, TimeUnit.SECONDS));
        // The 30 ms delay is 30,000,000 ns, so the call must not have run any earlier than that.
        assertTrue(System.nanoTime() - t0 >= 30_000_000L);
        assertEquals("a@timer ", ran.toString());
    }

    @Test
    public void anActivityGetsItsCallOnTheUiThread() throws Exception {
        onActivity().delayCall(mark("b"), 0);
        awaitPost();
        // The call is posted but not yet run; it runs only when the next line idles the looper.
        assertEquals("", ran.toString());
        ShadowLooper.idleMainLooper();
        assertEquals("b@ui ", ran.toString());
    }

    @Test
    public void clearAllCancelsEveryCallNotRunYet() throws Exception {
        Juggler j = new Juggler(RuntimeEnvironment.getApplication()), ui = onActivity();
        ui.delayCall(mark("posted"), 0);
        awaitPost();
        j.delayCall(mark("late"), 100);
        j.clearAll();
        ui.clearAll();
        ShadowLooper.idleMainLooper();
        final CountDownLatch done = new CountDownLatch(1);
        j.delayCall(new Runnable() {
            public void run() {
                done.countDown();
            }
        }, 300);
        assertTrue(done.await(2, TimeUnit.SECONDS));
        // Neither the posted call nor the 100 ms call ran. The 300 ms call, queued after clearAll,
        // shows the timer still works and gives the cancelled calls time to fire had they not been
        // dropped.
        assertEquals("", ran.toString());
    }
}
