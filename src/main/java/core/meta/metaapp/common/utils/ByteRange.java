/*
 * A start and end-exclusive pair of offsets that becomes an HTTP Range header and is written to or
 * read from a ByteArray as two longs.
 */
package core.meta.metaapp.common.utils;

import core.meta.metaapp.common.serialize.base.BytesSer;
import core.meta.metaapp.common.serialize.item.ByteArray;

/**
 * A range of bytes in a file, from start up to end (exclusive).
 */
public class ByteRange extends BytesSer {
    protected volatile long start;
    protected volatile long end;

    public ByteRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return this.start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return this.end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    // the HTTP Range header value; its last byte is inclusive
    public String toRangeHeader() {
        // [100, 200) gives bytes=100-199.
        return "bytes=" + this.start + "-" + (this.end - 1);
    }

    @Override
    protected void serialize(ByteArray buffer) {
        // Start, then end, 8 bytes each; deserialize reads them back in this same order.
        buffer.write(this.start);
        buffer.write(this.end);
    }

    @Override
    protected void deserialize(ByteArray buffer) {
        this.start = buffer.readLong();
        this.end = buffer.readLong();
    }

    @Override
    protected int version() {
        return 0;
    }

    @Override
    public synchronized String toString() {
        // Prints the half-open form, such as [100, 200).
        return "[" + this.start + ", " + this.end + ")";
    }
}
