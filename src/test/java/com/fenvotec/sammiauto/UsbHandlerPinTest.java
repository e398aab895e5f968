/*
 * Tests the USB link to the pinpad on Robolectric's USB shadows: attachPinpad adds a device with
 * one bulk IN and one bulk OUT endpoint, card calls go through DartSide, and
 * ShadowPinpadConnection plays the pinpad by keeping writes and handing queued answers to reads.
 * UsbHandlerPin keeps its connection, reader thread and last response in static fields, so start
 * resets two flags and tests read usbConnection and reader by reflection. Answers are read on a
 * background thread, so tests poll or sleep before asserting.
 */
package com.fenvotec.sammiauto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.fenvotec.sammiauto.model.TransactionResponse;
import com.fenvotec.sammiauto.util.CRC16CCITT;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbHandlerPinTest.ShadowPinpadConnection.class)
public class UsbHandlerPinTest {
    /** The pinpad's answer as it frames it; its CRC bytes, 'n' and 'g', are Base64 characters. */
    private static final String ANSWER = "{\"result\":true,\"message\":\"APROVADA\",\"amount\":\"1500\",\"nsu\":\"000003\","
            + "\"nsuAcquirer\":\"778899\",\"codeResult\":\"00\",\"typeCard\":\"CREDITO\"}";

    /**
     * A credit request with two installments, using the keys the request object holds.
     */
    private static final Map<String, Object> CREDIT = Map.of("type", "credito", "typeTransaction", "1", "amount", "1500",
            "installments", 2);

    /** The pinpad's side of the USB link: a read on the IN endpoint takes what the pinpad answered. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPinpadConnection extends ShadowUsbDeviceConnection {
        /**
         * Answers queued by writeIncomingData, one array per read.
         */
        private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
        /** The threads that have read from the pinpad. */
        final Set<Thread> readers = ConcurrentHashMap.newKeySet();

        @Override
        public void writeIncomingData(byte[] data) {
            incoming.add(data);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Writes go to the base shadow, which keeps them for getOutgoingDataStream.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            readers.add(Thread.currentThread());
            try {
                // Waits as long as the caller's timeout; if nothing is queued in time the read
                // returns 0 bytes.
                byte[] data = incoming.poll(timeout, TimeUnit.MILLISECONDS);
                if (data == null) return 0;
                // Each queued array is handed over whole in one read.
                System.arraycopy(data, 0, buffer, 0, data.length);
                return data.length;
            } catch (InterruptedException e) {
                // As on a device, an interrupt does not end the transfer early, and stays set.
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }

    /** The system's permission dialog, where the user allows the app to use the pinpad. */
    @Implements(UsbManager.class)
    public static class ShadowUserAllows extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
            grantPermission(device);
            // Sends the permission result as the system does when the user allows, with the device
            // and the granted flag as extras.
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }

    private MainActivity activity;

    @Before
    public void start() {
        // UsbHandlerPin keeps its connection for the whole process; each test starts as a new one.
        ReflectionHelpers.setStaticField(UsbHandlerPin.class, "isConnected", false);
        ReflectionHelpers.setStaticField(UsbHandlerPin.class, "receiverRegistered", false);
        activity = DartSide.start();
    }

    private static UsbDevice attachPinpad(boolean permitted) {
        // A CDC data interface with bulk IN at 0x81 and bulk OUT at 0x01, both with 64-byte
        // packets.
        UsbInterface data = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[]{data});
        // The product name given here is what getPinpadLabel reports.
        UsbDevice pinpad = new UsbDevice.Builder("/dev/bus/usb/001/002", 12216, 9070, 0, 0, 0, "GERTEC", "PPC930",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // permitted decides whether the app already holds permission for the device.
        shadowOf(manager).addOrUpdateUsbDevice(pinpad, permitted);
        return pinpad;
    }

    private static ShadowPinpadConnection link() {
        // The connection the handler opened, seen through the test's shadow.
        return Shadow.extract(ReflectionHelpers.getStaticField(UsbHandlerPin.class, "usbConnection"));
    }

    private Object card(String method, Object arguments) {
        return DartSide.call(activity, DartSide.CARD, method, arguments).value;
    }

    @Test
    public void connectsToTheAttachedPinpadUntilItIsUnplugged() {
        // Before any pinpad is attached the link is down and there is no label.
        assertEquals(false, card("isPinpadConnected", null));
        assertNull(card("getPinpadLabel", null));

        UsbDevice pinpad = attachPinpad(true);
        card("initConnection", null);
        assertEquals(true, card("isPinpadConnected", null));
        assertEquals("PPC930", card("getPinpadLabel", null));

        // Removing the device and broadcasting the detach must drop the link; the idle runs the
        // host's receiver.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).removeUsbDevice(pinpad);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, pinpad));
        ShadowLooper.idleMainLooper();
        assertEquals(false, card("isPinpadConnected", null));
    }

    @Test
    @Config(shadows = ShadowUserAllows.class)
    public void connectsOnceTheUserAllowsThePinpad() {
        // Without permission the connection waits for the user; the shadow grants and fires the
        // pending intent, and the idle delivers it.
        attachPinpad(false);
        card("initConnection", null);
        ShadowLooper.idleMainLooper();

        assertEquals(true, UsbHandlerPin.isDeviceConnected());
    }

    @Test
    public void sendsTransactionAndKeepsThePinpadsAnswer() throws Exception {
        attachPinpad(true);
        card("initConnection", null);
        card("sendTransaction", CREDIT);

        ShadowPinpadConnection link = link();
        InputStream written = link.getOutgoingDataStream();
        // Everything written so far is the one request frame.
        byte[] frame = new byte[written.available()];
        assertEquals(frame.length, written.read(frame));
        assertEquals(0x16, frame[0]);
        assertEquals(0x17, frame[frame.length - 1]);
        byte[] payload = Arrays.copyOfRange(frame, 1, frame.length - 1);
        // A CRC over data followed by its own CRC is 0, so this checks the frame's checksum.
        assertEquals(0, CRC16CCITT.calculate(payload, payload.length));
        // The last two payload bytes are the CRC; the rest is Base64 of the request JSON.
        JSONObject sent = new JSONObject(new String(Base64.getDecoder().decode(Arrays.copyOf(payload, payload.length - 2))));
        assertEquals("credito", sent.getString("type"));
        assertEquals("1", sent.getString("typeTransaction"));
        assertEquals("1500", sent.getString("amount"));
        assertEquals(2, sent.getInt("installments"));

        byte[] answer = TreatmentDataTest.frame(ANSWER);
        // A stray NAK, then the answer split across two reads at byte 50, so the reader must skip
        // noise and join the pieces.
        link.writeIncomingData(new byte[]{0x15});
        link.writeIncomingData(Arrays.copyOf(answer, 50));
        link.writeIncomingData(Arrays.copyOfRange(answer, 50, answer.length));
        // The answer is read on another thread, so this waits up to 15 seconds for it.
        long end = System.currentTimeMillis() + 15000;
        while (!ANSWER.equals(UsbHandlerPin.getLastResponse()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(ANSWER, card("getResponse", null));

        // An installments value that is not a number makes the request fail to build, and
        // getResponse reports that.
        card("sendTransaction", Map.of("type", "credito", "typeTransaction", "1", "amount", "1500", "installments", "dois"));
        assertEquals("Erro ao montar transação", card("getResponse", null));
    }

    @Test
    public void onlyTheLastTransactionReadsThePinpad() throws Exception {
        attachPinpad(true);
        card("initConnection", null);
        card("sendTransaction", CREDIT);
        // Lets the first send's reader start reading before the second send.
        Thread.sleep(200);
        card("sendTransaction", CREDIT);
        // Forgets the threads seen so far, so only reads after the second send count.
        link().readers.clear();

        Thread.sleep(1500);
        // Only the current reader may have read in the last 1.5 seconds; any other thread left
        // means an older reader was still reading.
        link().readers.remove(ReflectionHelpers.getStaticField(UsbHandlerPin.class, "reader"));
        assertTrue(link().readers.isEmpty());
    }

    @Test
    public void sendsNothingWhileNotConnectedAndReportsABadRequest() {
        // Without a connection a send changes nothing, and the last response stays as it was.
        Object before = card("getResponse", null);
        card("sendTransaction", CREDIT);
        assertEquals(before, card("getResponse", null));
        // Null arguments are reported as SEND_ERROR.
        assertEquals("SEND_ERROR", DartSide.call(activity, DartSide.CARD, "sendTransaction", null).errorCode);
    }

    @Test
    public void receiveTransactionInfoDecodesAWholeFrameOnly() {
        byte[] read = new byte[1024];
        byte[] answer = TreatmentDataTest.frame(ANSWER);
        // This answer's CRC bytes are Base64 letters, so the CRC cannot be told from the text by
        // its byte values.
        assertArrayEquals(new byte[]{'n', 'g'}, Arrays.copyOfRange(answer, answer.length - 3, answer.length - 1));
        System.arraycopy(answer, 0, read, 0, answer.length);

        // Only the first answer.length bytes of the larger buffer are used.
        TransactionResponse response = TreatmentData.receiveTransactionInfo(read, answer.length);

        assertEquals("APROVADA", response.getMessage());
        assertEquals("000003", response.getNsu());
        assertEquals("CREDITO", response.getTypeCard());
        // Bytes with no frame give null.
        assertNull(TreatmentData.receiveTransactionInfo(new byte[]{0x41, 0x15}, 2));
    }
}
