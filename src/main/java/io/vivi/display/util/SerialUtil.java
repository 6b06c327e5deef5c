package io.vivi.display.util;

/**
 * Converts serial command bytes between the page's int arrays and the wire's byte arrays.
 */
public class SerialUtil {

    // One byte per int: its low 8 bits.
    public static byte[] intToByteArray(int[] data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return bytes;
    }

    // Each byte as 0..255.
    public static int[] byteToIntArray(byte[] data) {
        int[] ints = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            ints[i] = data[i] & 0xFF;
        }
        return ints;
    }
}
