package com.fenvotec.sammiauto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbHandlerPinTest.ShadowPinpadConnection.class)
public class UsbHandlerPinTest {
    /** The pinpad's answer as it frames it; its CRC bytes, 'n' and 'g', are Base64 characters. */
    private static final String ANSWER = "{\"result\":true,\"message\":\"APROVADA\",\"amount\":\"1500\",\"nsu\":\"000003\","
            + "\"nsuAcquirer\":\"778899\",\"codeResult\":\"00\",\"typeCard\":\"CREDITO\"}";

    /** The pinpad's side of the USB link: a read on the IN endpoint takes what the pinpad answered. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPinpadConnection extends ShadowUsbDeviceConnection {
        private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

        @Override
        public void writeIncomingData(byte[] data) {
            incoming.add(data);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            try {
                byte[] data = incoming.poll(timeout, TimeUnit.MILLISECONDS);
                if (data == null) return 0;
                System.arraycopy(data, 0, buffer, 0, data.length);
                return data.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    private MainActivity activity;

    @Before
    public void start() {
        // UsbHandlerPin keeps its connection for the whole process; each test starts as a new one.
        ReflectionHelpers.setStaticField(UsbHandlerPin.class, "isConnected", false);
        activity = DartSide.start();
    }

    private static void attachPinpad() {
        UsbInterface data = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[]{data});
        UsbDevice pinpad = new UsbDevice.Builder("/dev/bus/usb/001/002", 12216, 9070, 0, 0, 0, "GERTEC", "PPC930",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(pinpad, true);
    }

    private Object card(String method, Object arguments) {
        return DartSide.call(activity, DartSide.CARD, method, arguments).value;
    }

    @Test
    public void connectsToTheAttachedPinpadOnly() {
        assertEquals(false, card("isPinpadConnected", null));
        assertNull(card("getPinpadLabel", null));

        attachPinpad();
        card("initConnection", null);
        assertEquals(true, card("isPinpadConnected", null));
        assertEquals("PPC930", card("getPinpadLabel", null));
    }

    @Test
    public void sendsTransactionAndKeepsThePinpadsAnswer() throws Exception {
        attachPinpad();
        card("initConnection", null);
        card("sendTransaction", Map.of("type", "credito", "typeTransaction", "1", "amount", "1500", "installments", 2));

        ShadowPinpadConnection link = Shadow.extract(ReflectionHelpers.getStaticField(UsbHandlerPin.class, "usbConnection"));
        InputStream written = link.getOutgoingDataStream();
        byte[] frame = new byte[written.available()];
        assertEquals(frame.length, written.read(frame));
        assertEquals(0x16, frame[0]);
        assertEquals(0x17, frame[frame.length - 1]);
        byte[] payload = Arrays.copyOfRange(frame, 1, frame.length - 1);
        assertEquals(0, CRC16CCITT.calculate(payload, payload.length));
        JSONObject sent = new JSONObject(new String(Base64.getDecoder().decode(Arrays.copyOf(payload, payload.length - 2))));
        assertEquals("credito", sent.getString("type"));
        assertEquals("1", sent.getString("typeTransaction"));
        assertEquals("1500", sent.getString("amount"));
        assertEquals(2, sent.getInt("installments"));

        byte[] answer = TreatmentDataTest.frame(ANSWER);
        link.writeIncomingData(new byte[]{0x15});
        link.writeIncomingData(Arrays.copyOf(answer, 50));
        link.writeIncomingData(Arrays.copyOfRange(answer, 50, answer.length));
        long end = System.currentTimeMillis() + 15000;
        while (!ANSWER.equals(UsbHandlerPin.getLastResponse()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(ANSWER, card("getResponse", null));
    }

    @Test
    public void sendsNothingWhileNotConnectedAndReportsABadRequest() {
        Object before = card("getResponse", null);
        card("sendTransaction", Map.of("type", "credito", "typeTransaction", "1", "amount", "1500", "installments", 1));
        assertEquals(before, card("getResponse", null));
        assertEquals("SEND_ERROR", DartSide.call(activity, DartSide.CARD, "sendTransaction", null).errorCode);
    }

    @Test
    public void receiveTransactionInfoDecodesAWholeFrame() {
        byte[] read = new byte[1024];
        byte[] answer = TreatmentDataTest.frame(ANSWER);
        assertArrayEquals(new byte[]{'n', 'g'}, Arrays.copyOfRange(answer, answer.length - 3, answer.length - 1));
        System.arraycopy(answer, 0, read, 0, answer.length);

        TransactionResponse response = TreatmentData.receiveTransactionInfo(read, answer.length);

        assertEquals("APROVADA", response.getMessage());
        assertEquals("000003", response.getNsu());
        assertEquals("CREDITO", response.getTypeCard());
    }
}
