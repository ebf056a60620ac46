/*
 * Encodes ints, longs and strings big-endian into a growable byte array behind a 4-byte length
 * head, and reads them back in the order they were written. A writer calls the write methods, then
 * setLengthToHead, then getData. A reader passes those bytes to setData and then calls the
 * matching read methods.
 */
package core.meta.metaapp.common.serialize.item;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer with one read/write position. The first 4 bytes are the head, which holds
 * the length; positions count from after it, so position 0 is the first byte after the head.
 * Reading past the end throws IndexOutOfBoundsException.
 */
public class ByteArray {
    private static final int HEAD = 4;

    /**
     * The initial 64 bytes hold the head plus 60 bytes of data before the first growth.
     */
    private byte[] data = new byte[64];
    // position and length count from after the head
    private int position = 0;
    private int length = 0;

    public void setPosition(int position) {
        this.position = position;
    }

    // a null string is written as length -1 and read back as null
    public void write(String value) {
        if (value == null) {
            write(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The string hé is 3 UTF-8 bytes, so it takes 7 bytes: the int 3, then the bytes; an empty
        // string writes just the int 0.
        write(bytes.length);
        write(bytes);
    }

    public void write(int value) {
        write(toBytes(value));
    }

    private static byte[] toBytes(int value) {
        // Big-endian, unlike ByteUtils: 0x01020304 becomes 01 02 03 04.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public void write(long value) {
        // The high half goes first, and readLong reads the halves in the same order.
        write((int) (value >>> 32));
        write((int) value);
    }

    private void write(byte[] bytes) {
        int end = HEAD + position + bytes.length;
        if (end > data.length) {
            // Grows to the larger of double the size and what is needed: 10 bytes at position 60
            // need 74, so 64 becomes 128.
            data = Arrays.copyOf(data, Math.max(end, data.length * 2));
        }
        System.arraycopy(bytes, 0, data, HEAD + position, bytes.length);
        position += bytes.length;
        // Length follows the end of the latest write, so after setPosition moves back, bytes past
        // a new write no longer count as readable.
        length = position;
    }

    public String readString() {
        int size = readInt();
        if (size == -1) return null;
        return new String(read(size), StandardCharsets.UTF_8);
    }

    public int readInt() {
        byte[] b = read(4);
        // Each byte is masked with 0xff, so a byte such as 0xFF adds 255 instead of sign-extending
        // to -1.
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    public long readLong() {
        // The left readInt runs first and gives the high half; the low half is masked so its sign
        // bit can't fill the upper 32 bits.
        return (long) readInt() << 32 | (readInt() & 0xffffffffL);
    }

    private byte[] read(int size) {
        // A negative size, as from a damaged length prefix, also throws.
        if (size < 0 || position + size > length) {
            throw new IndexOutOfBoundsException("read " + size + " bytes at " + position + " of " + length);
        }
        byte[] bytes = Arrays.copyOfRange(data, HEAD + position, HEAD + position + size);
        position += size;
        return bytes;
    }

    // stores the end of what has been written in the head
    public void setLengthToHead() {
        // getData doesn't call this, so the head holds a length only if this ran after the last
        // write.
        System.arraycopy(toBytes(length), 0, data, 0, HEAD);
    }

    // a copy of the head and the written bytes
    public byte[] getData() {
        return Arrays.copyOf(data, HEAD + length);
    }

    public void setData(byte[] bytes) {
        data = Arrays.copyOf(bytes, Math.max(bytes.length, HEAD));
        // The length comes from the array's size, never from the head's bytes; an array under 4
        // bytes is padded and gives length 0.
        length = Math.max(bytes.length - HEAD, 0);
        position = 0;
    }
}
