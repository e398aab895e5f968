/*
 * Computes the 16-bit checksum that frames to and from the pinpad carry, one input byte at a time
 * with eight shift steps per byte.
 */
package com.fenvotec.sammiauto.util;

/**
 * CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF, no reflection and no final XOR. The CRC
 * of data followed by its own two CRC bytes (high byte first) is 0.
 */
public class CRC16CCITT {

    private static final int POLYNOMIAL = 0x1021;

    /** The first length bytes of data. */
    public static short calculate(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // Folds the next byte into the high eight bits, where the shift loop tests the top
            // bit.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
            // Shifts in an int carry bits above bit 15, so this cuts the value back to 16 bits
            // before the next byte.
            crc &= 0xFFFF;
        }
        // Values of 0x8000 and up come back negative as a short.
        return (short) crc;
    }

    /** The two CRC bytes of data, high byte first. */
    public static byte[] computeChecksum(byte[] data) {
        short crc = calculate(data, data.length);
        // The shift sign-extends the short, but each byte cast keeps only the low eight bits of
        // its half.
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
