/*
 * Drives MainActivity from tests the way the Flutter side does: start builds the activity, and
 * call sends one method call over the engine's messenger with a new DartSide as the reply handler.
 * It then spins the main looper until one of the three Result callbacks marks it answered. Tests
 * read value, errorCode or notImplemented afterwards, and a call that nothing answers fails after
 * the wait.
 */
package com.fenvotec.sammiauto;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Plays the Dart side of one method call through the host's messenger, and keeps its answer. */
final class DartSide implements MethodChannel.Result {
    static final String CARD = "samples.flutter.sammi/Card";
    static final String GERTEC = "samples.flutter.sammi/Gertec";

    /**
     * Volatile because replies sent from worker threads set it while the loop in call reads it.
     */
    volatile boolean answered;
    Object value;
    String errorCode;
    boolean notImplemented;

    /** Creates MainActivity as the host does, on a device that has its shared storage. */
    static MainActivity start() {
        ShadowEnvironment.addExternalDir("emulated/0");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Creates the activity as a device at API level sdk would. */
    static MainActivity startOn(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            return start();
        } finally {
            // Puts the level back to 35, the level the other tests expect, even if creation
            // throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    static BinaryMessenger messenger(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Calls method on channel and waits, running the main looper, until it is answered. */
    static DartSide call(MainActivity activity, String channel, String method, Object arguments) {
        DartSide answer = new DartSide();
        messenger(activity).invokeMethod(channel, method, arguments, answer);
        // Gives up after 20 seconds so a missing reply fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!answer.answered && System.currentTimeMillis() < end) {
            // Runs queued main-thread work, which is where the host's handler and any reply posted
            // from another thread run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives worker threads time to post their reply.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt set and carries on until answered or past the deadline.
                Thread.currentThread().interrupt();
            }
        }
        if (!answer.answered) throw new AssertionError(method + " was not answered");
        return answer;
    }

    @Override
    public void success(Object result) {
        value = result;
        answered = true;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        this.errorCode = errorCode;
        answered = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answered = true;
    }
}
