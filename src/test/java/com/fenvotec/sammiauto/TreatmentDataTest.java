/*
 * Checks how TreatmentData pulls pinpad frames out of received bytes: findAndProcessPacket scans a
 * buffer for a start marker, checks the CRC, decodes the JSON and removes what it consumed,
 * leaving later bytes for the next call. frame builds the same layout the pinpad sends, so
 * UsbHandlerPinTest reuses it.
 */
package com.fenvotec.sammiauto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvotec.sammiauto.model.TransactionResponse;
import com.fenvotec.sammiauto.util.CRC16CCITT;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreatmentDataTest {

    /** A pinpad frame: 0x16, Base64 of the JSON, its CRC high byte first, 0x17. */
    static byte[] frame(String json) {
        byte[] base64 = Base64.getEncoder().encode(json.getBytes(StandardCharsets.UTF_8));
        // The CRC covers the Base64 text, not the JSON.
        byte[] crc = CRC16CCITT.computeChecksum(base64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x16);
        out.writeBytes(base64);
        out.writeBytes(crc);
        out.write(0x17);
        return out.toByteArray();
    }

    @Test
    public void findsFrameBehindStrayBytesAndKeepsWhatFollows() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // A stray byte and a NAK ahead of the frame must be skipped.
        buffer.writeBytes(new byte[]{0x41, 0x15});
        buffer.writeBytes(frame("{\"result\":true,\"message\":\"APROVADA\",\"nsu\":\"000123\"}"));
        // The start of a frame that has not fully arrived.
        buffer.writeBytes(new byte[]{0x16, 0x65, 0x79});

        TransactionResponse response = TreatmentData.findAndProcessPacket(buffer);

        assertEquals("APROVADA", response.getMessage());
        assertEquals("000123", response.getNsu());
        assertArrayEquals(new byte[]{0x16, 0x65, 0x79}, buffer.toByteArray());
        // An incomplete frame gives null and stays in the buffer for when the rest arrives.
        assertNull(TreatmentData.findAndProcessPacket(buffer));
        assertArrayEquals(new byte[]{0x16, 0x65, 0x79}, buffer.toByteArray());
    }

    @Test
    public void rejectsFrameWithWrongCrc() {
        byte[] bad = frame("{\"result\":true,\"message\":\"APROVADA\"}");
        // Flips one bit of the low CRC byte.
        bad[bad.length - 2] ^= 0x01;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.writeBytes(bad);

        assertNull(TreatmentData.findAndProcessPacket(buffer));
        // A frame that fails its check is still dropped from the buffer.
        assertEquals(0, buffer.size());
    }

    @Test
    public void endsFrameAtItsMarkerWhenTheCrcHoldsTheMarkerByte() {
        byte[] answer = frame("{\"result\":true,\"message\":\"APROVADA\",\"nsu\":\"000025\"}");
        // This JSON's CRC high byte equals the end marker, so the parser must not stop at the
        // first 0x17 after the start.
        assertEquals(0x17, answer[answer.length - 3]);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.writeBytes(answer);

        assertEquals("000025", TreatmentData.findAndProcessPacket(buffer).getNsu());
        assertEquals(0, buffer.size());
        // receiveTransactionInfo must handle the same frame from a plain array.
        assertEquals("000025", TreatmentData.receiveTransactionInfo(answer, answer.length).getNsu());
    }
}
