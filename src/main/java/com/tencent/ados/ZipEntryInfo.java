/*
 * A ByteRange extended with one ZIP entry's name, compressed size, index and flags;
 * downloadEntries uses the inherited range for the entry's Range header and its write offset.
 */
package com.tencent.ados;

import core.meta.metaapp.common.serialize.item.ByteArray;
import core.meta.metaapp.common.utils.ByteRange;

public class ZipEntryInfo extends ByteRange {
    /**
     * -1 means not yet set; all fields are volatile, so a value set on one thread is visible to
     * readers on others.
     */
    protected volatile long compressedSize = -1;
    protected volatile String name = null;
    protected volatile int index = 0;
    protected volatile int flags = 0;

    public ZipEntryInfo() {
        super(0L, 0L);
    }

    /**
     * Only compressedSize and name are persisted after the base fields, so index and flags read
     * back as 0 after deserialize; deserialize must read in exactly this order.
     */
    @Override
    public void serialize(ByteArray outputStream) {
        super.serialize(outputStream);
        outputStream.write(this.compressedSize);
        outputStream.write(this.name);
    }

    @Override
    public void deserialize(ByteArray inputStream) {
        super.deserialize(inputStream);
        this.compressedSize = inputStream.readLong();
        this.name = inputStream.readString();
    }

    @Override
    public int version() {
        return 0;
    }

    @Override
    public synchronized String toString() {
        return this.name + " " + super.toString() + " (compress=" + this.compressedSize + ")";
    }

    public long getCompressedSize() {
        return this.compressedSize;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCompressedSize(long compressedSize) {
        this.compressedSize = compressedSize;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getIndex() {
        return this.index;
    }

    public int getFlags() {
        return this.flags;
    }
}
