package core.meta.metaapp.common.serialize.base;

import android.util.Log;

import com.tencent.ados.DebugLog;

import core.meta.metaapp.common.serialize.item.ByteArray;

/**
 * The data holds the class name, a version int and the subclass properties, with a length set at
 * the head. Subclasses must read properties in the order they write them.
 */
public abstract class BytesSer {
    protected final ByteArray buffer;

    public BytesSer() {
        this.buffer = new ByteArray();
    }

    public BytesSer(ByteArray buffer) {
        this.buffer = buffer;
    }

    // logging tag
    protected String getTag() {
        return getClass().getSimpleName();
    }
    // class name written to the head of the serialized data
    protected String clazz() {
        return getClass().getSimpleName();
    }
    // returns the serialization & deserialization version
    protected abstract int version();

    protected abstract void serialize(ByteArray buffer);
    protected abstract void deserialize(ByteArray buffer);

    public byte[] serialize() {
        // Locks on buffer because it carries position state. A buffer passed to the constructor
        // may be shared, and the lock covers that too.
        synchronized (buffer) { try {
            // write class name to the buffer
            buffer.setPosition(0);
            buffer.write(clazz());
            // write version to the buffer
            buffer.write(version());
            // write properties to the buffer
            serialize(buffer);
            // set the length to the head
            buffer.setLengthToHead();
            // return the buffer data
            return buffer.getData();
        } catch (Throwable e) {
            DebugLog.error(getTag(), clazz(), e);
            return null;
        }}
    }

    public boolean deserialize(byte[] data) {
        if (data == null || data.length == 0) {
            Log.i("Ser", "deserialize bytes empty");
            return false;
        }
        synchronized (buffer) { try {
            // copy the data to the buffer
            buffer.setData(data);
        } catch (Throwable e) {
            e.printStackTrace();
        }}
        return deserialize();
    }

    public boolean deserialize() {
        synchronized (buffer) { try {
            // skip the class name, then read the version from the buffer
            buffer.setPosition(0);
            // The name is read only to move past it and is never compared with clazz().
            buffer.readString();
            int ver = buffer.readInt();
            // A mismatch rejects the data before any property is read, so changing version() makes
            // older bytes unreadable.
            if (ver != version()) {
                Log.i("Ser", "deserialize version not equals");
                DebugLog.warn(getTag(), clazz(), "deserialize with wrong version", ver, "current is", version());
                return false;
            }
            // read properties from the buffer
            deserialize(buffer);
            return true;
        } catch (Throwable e) {
            DebugLog.error(getTag(), clazz(), e);
            return false;
        }}
    }

    public boolean copy(BytesSer other) {
        if (other.getClass() != this.getClass()) return false;
        // If other fails to serialize, the null it returns reaches deserialize(byte[]), which
        // returns false.
        return this.deserialize(other.serialize());
    }
}
