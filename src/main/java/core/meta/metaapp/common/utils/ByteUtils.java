/*
 * Reads and writes 16- and 32-bit unsigned values in byte arrays, low byte first.
 */
package core.meta.metaapp.common.utils;

/**
 * Little-endian unsigned integers, as zip headers store them.
 */
public class ByteUtils {

    public static int readUInt16(byte[] data, int offset) {
        // The bytes 34 12 give 0x1234.
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }

    public static long readUInt32(byte[] data, int offset) {
        // The high half is widened to long before the shift, so values of 2^31 and up stay
        // positive.
        return readUInt16(data, offset) | (long) readUInt16(data, offset + 2) << 16;
    }

    public static void writeUInt16(int value, byte[] data, int offset) {
        // Only the low 16 bits are stored; higher bits are dropped.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }

    public static void writeUInt32(long value, byte[] data, int offset) {
        writeUInt16((int) value, data, offset);
        writeUInt16((int) (value >>> 16), data, offset + 2);
    }
}
