/*
 * Covers the card channel's general calls and what MainActivity does while starting: app info and
 * Android ID answers, diagnostic log lines, LED and printer calls that depend on the API level,
 * and copying assets into the files directory, which below API 30 waits on the storage permission
 * answer. Each test builds a fresh activity with DartSide, using startOn for an older API level.
 */
package com.fenvotec.sammiauto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Messages logged under the tag the LED and printer calls write to, in order.
     */
    private static List<String> tecToyLog() {
        return ShadowLog.getLogsForTag("TecToy").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void answersAppInfoAndroidIdAndNotImplemented() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before start so getAndroidId reads this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        MainActivity activity = DartSide.start();

        assertEquals(Map.of("versionName", "1.0.0", "versionCode", "1"),
                DartSide.call(activity, DartSide.CARD, "getAppInfo", null).value);
        assertEquals("a1b2c3d4", DartSide.call(activity, DartSide.CARD, "getAndroidId", null).value);
        // An unknown method name gets notImplemented rather than an error.
        assertTrue(DartSide.call(activity, DartSide.CARD, "desconhecido", null).notImplemented);
    }

    @Test
    public void logsCompatibilityDiagnosticsAtStart() {
        DartSide.start();

        List<String> log = ShadowLog.getLogsForTag("PAYMENT_FLOW_MAIN").stream().map(l -> l.msg)
                .collect(Collectors.toList());
        // 35 is the level DartSide leaves in place.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("android_compat_start sdk=35 ")));
        // No storage permission is granted here, so the line must report write access as denied.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("android_compat_storage ") && l.endsWith("writeExternal=denied")));
        // No USB device is attached, so the count is 0.
        assertTrue(log.contains("usb_diagnostics_start count=0"));
    }

    @Test
    public void ledAndPrinterAreUnavailableFromAndroid12() {
        MainActivity activity = DartSide.start();

        DartSide led = DartSide.call(activity, DartSide.CARD, "led", Map.of("args", Map.of("color", "VERDE")));
        // On the default level the call fails with this code and nothing is logged under that tag,
        // not even at start.
        assertEquals("TECTOY_UNAVAILABLE", led.errorCode);
        assertTrue(tecToyLog().isEmpty());
    }

    @Test
    public void ledAndPrinterReachTecToyBelowAndroid12() {
        MainActivity activity = DartSide.startOn(30);

        DartSide.call(activity, DartSide.CARD, "led", Map.of("args", Map.of("color", "VERDE")));
        // An unknown color switches the LED off, as the expected log below shows.
        DartSide.call(activity, DartSide.CARD, "led", Map.of("args", Map.of("color", "ROXO")));
        DartSide printed = DartSide.call(activity, DartSide.CARD, "imp",
                Map.of("args", Map.of("impBody", "CUPOM 42\n".getBytes())));
        // Without impBody the print call fails with IMP_INVALID and logs nothing.
        DartSide empty = DartSide.call(activity, DartSide.CARD, "imp", Map.of("args", Map.of()));

        assertTrue(printed.answered && printed.errorCode == null);
        assertEquals("IMP_INVALID", empty.errorCode);
        // The first entry is logged at start, before any call.
        assertEquals(List.of("dispositivo K2", "led VERDE", "led desligado", "imprime CUPOM 42\n"), tecToyLog());
    }

    @Test
    public void copiesTefAssetsFromAndroid11WithoutStoragePermission() throws Exception {
        MainActivity activity = DartSide.start();

        // On the default level the assets are copied at start with no permission prompt.
        assertCopied(activity, "CLSIT");
        assertCopied(activity, "Mens.txt");
    }

    @Test
    public void copiesTefAssetsBelowAndroid11OnlyAfterStorageIsGranted() throws Exception {
        MainActivity activity = DartSide.startOn(29);
        // Below API 30 nothing is copied until the user answers the storage request.
        assertFalse(new File(activity.getFilesDir(), "CLSIT").exists());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // A denial still copies nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(new File(activity.getFilesDir(), "CLSIT").exists());

        // Answering the same request code with a grant triggers the copy.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertCopied(activity, "CLSIT");
        assertCopied(activity, "Mens.txt");
    }

    /**
     * Compares the copied file with the packaged asset byte for byte.
     */
    private static void assertCopied(MainActivity activity, String name) throws Exception {
        try (InputStream asset = activity.getAssets().open(name)) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()));
        }
    }
}
