/*
 * Stand-in for the CliSiTef TEF client's pinpad (a device): it writes its idle text to the log.
 */
package br.com.jaldazo.sitef.android;

import android.util.Log;

public class PinPad {
    public void setDisplayMessage(String message, boolean persistent) {
        Log.d("CliSiTef", "pinpad idle text: " + message + (persistent ? " (kept)" : ""));
    }
}
