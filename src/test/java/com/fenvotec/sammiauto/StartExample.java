/*
 * Prints the two answers instead of asserting them, so it fails only when a call goes unanswered
 * within the wait in DartSide; unlike the terminal tests, no manufacturer is set here.
 */
package com.fenvotec.sammiauto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric creates MainActivity as the host does, then, as the Dart side, it asks
 * for the app's version and whether this is a Gertec terminal, and prints both answers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = DartSide.start();
        System.out.println("getAppInfo: " + DartSide.call(activity, DartSide.CARD, "getAppInfo", null).value);
        System.out.println("ehGertec: " + DartSide.call(activity, DartSide.GERTEC, "ehGertec", null).value);
    }
}
