/*
 * Checks the terminal channel's printer, paper feed, cutter and barcode reader against an
 * in-process device service. Each test registers the fake service before the activity starts,
 * sends calls through DartSide, then inspects what the fake recorded, such as the bitmaps in
 * printer.printed. Reader codes arrive on a separate event channel, so those tests listen first
 * and idle the main looper after each simulated read.
 */
package com.fenvotec.sammiauto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;

import com.android.topwise.topusdkservice.service.DeviceService;
import com.topwise.cloudpos.aidl.AidlDeviceService;
import com.topwise.cloudpos.aidl.camera.AidlDecodeCallBack;
import com.topwise.cloudpos.aidl.camera.DecodeParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GertecSk210Test {
    /**
     * Records what the host hands to it, so assertions read service.printer and service.camera
     * directly.
     */
    private final DeviceService service = new DeviceService();
    private MainActivity activity;

    @Before
    public void start() {
        // Must be registered before the activity is built, since the host binds the service at
        // start.
        ShadowServiceManager.addBinderService("topwise_cloudpos_device_service", AidlDeviceService.class, service);
        // Makes ehGertec answer true.
        ShadowBuild.setManufacturer("Gertec");
        activity = DartSide.start();
    }

    private DartSide gertec(String method, Object arguments) {
        return DartSide.call(activity, DartSide.GERTEC, method, arguments);
    }

    private static int[] pixels(Bitmap image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @Test
    public void isGertec() {
        assertEquals(true, gertec("ehGertec", null).value);
    }

    @Test
    public void printsImageInPureBlackAndWhite() {
        Bitmap original = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // Six pixels in row order: after printing, dark gray, dark blue and mid gray become black,
        // while light gray, yellow and the mostly transparent black become white, so transparency
        // counts as white.
        original.setPixels(new int[]{0xFF202020, 0xFFF0F0F0, 0x60000000, 0xFF000080, 0xFFFFFF00, 0xFF808080},
                0, 3, 0, 0, 3, 2);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        original.compress(Bitmap.CompressFormat.PNG, 100, png);

        assertEquals(true, gertec("imprimirImagem", Map.of("png", png.toByteArray())).value);

        Bitmap printed = service.printer.printed.get(0);
        assertEquals(3, printed.getWidth());
        assertEquals(2, printed.getHeight());
        assertArrayEquals(new int[]{Color.BLACK, Color.WHITE, Color.WHITE, Color.BLACK, Color.WHITE, Color.BLACK},
                pixels(printed));

        // Bytes that are not an image give an error, and the count staying at 1 shows nothing went
        // to the printer.
        assertNotNull(gertec("imprimirImagem", Map.of("png", new byte[]{1, 2, 3})).errorCode);
        assertEquals(1, service.printer.printed.size());
    }

    @Test
    public void feedsPaperWithABlankStrip() {
        // Three lines come out as one all-white strip 8 pixels wide and 72 high, that is 24 pixels
        // per line.
        assertEquals(true, gertec("avancar", Map.of("linhas", 3)).value);

        Bitmap strip = service.printer.printed.get(0);
        assertEquals(8, strip.getWidth());
        assertEquals(72, strip.getHeight());
        for (int pixel : pixels(strip)) assertEquals(Color.WHITE, pixel);
    }

    @Test
    public void cutsPartiallyAndWaitsForThePrinter() {
        // parcial set to true must answer 0 and log the halt cutting mode.
        assertEquals(0, gertec("cortar", Map.of("parcial", true)).value);
        assertTrue(ShadowLog.getLogsForTag("TopwiseDevice").stream()
                .anyMatch(l -> l.msg.equals("printer cuts CUTTING_MODE_HALT")));

        // The cast fails unless aguardar answers a Long.
        assertTrue((Long) gertec("aguardar", null).value >= 150);
    }

    @Test
    public void readerNeedsCameraAndSendsCodesUntilStopped() throws Exception {
        List<Object> codes = new ArrayList<>();
        // Listens before starting so no code goes unheard; each code the host sends lands in
        // codes.
        DartSide.messenger(activity).listen("samples.flutter.sammi/GertecLeitor", codes::add);

        // Without the camera permission the start is refused with this code.
        assertEquals("SEM_PERMISSAO_CAMERA", gertec("iniciarLeitor", null).errorCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(true, gertec("iniciarLeitor", null).value);
        // Simulates the camera decoding a code; the idle delivers the event the host posts to the
        // main thread.
        service.camera.readCode("7891234567895");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("7891234567895"), codes);

        assertEquals(true, gertec("pararLeitor", null).value);
        // A code read after pararLeitor must not reach the channel, so the list still holds one
        // entry.
        service.camera.readCode("7890000000000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("7891234567895"), codes);
    }

    @Test
    public void readerStartsAgainAfterTheCameraRefusedAStart() throws Exception {
        // Throws on the first start only, then behaves like the normal fake camera.
        DeviceService.Camera refusingCamera = new DeviceService.Camera() {
            private boolean refused;

            @Override
            public void startDecode(DecodeParameter parameter, AidlDecodeCallBack callBack) {
                if (!refused) {
                    refused = true;
                    throw new IllegalStateException("câmera ocupada");
                }
                super.startDecode(parameter, callBack);
            }
        };
        // Replaces the registered service with one whose camera manager is the refusing camera.
        ShadowServiceManager.addBinderService("topwise_cloudpos_device_service", AidlDeviceService.class,
                new DeviceService() {
                    @Override
                    public IBinder getCameraManager() {
                        return refusingCamera;
                    }
                });
        // The service is bound at start, so the host starts again with this one.
        activity = DartSide.start();
        List<Object> codes = new ArrayList<>();
        DartSide.messenger(activity).listen("samples.flutter.sammi/GertecLeitor", codes::add);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // The refused start answers LEITOR, and the next start must succeed, so a refused start
        // leaves nothing that blocks the next one.
        assertEquals("LEITOR", gertec("iniciarLeitor", null).errorCode);
        assertEquals(true, gertec("iniciarLeitor", null).value);
        refusingCamera.readCode("7891234567895");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("7891234567895"), codes);
    }
}
