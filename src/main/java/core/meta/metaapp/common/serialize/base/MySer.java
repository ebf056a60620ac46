/*
 * Maps an object's @Ser fields to and from text key=value lines, JSON objects and string maps
 * using reflection. The field set is built once per concrete class by CacheFields, which walks the
 * class and its superclasses, and is kept in a static cache shared by every instance. Every
 * reading path (eat, deserialize) goes through deserialize0, which converts each string with
 * ConvertUtils given the field's type; every writing path iterates the same cached fields.
 */
package core.meta.metaapp.common.serialize.base;

import com.tencent.ados.DebugLog;
import com.tencent.ados.StreamToFile;
import com.tencent.ados.Visitor;

import core.meta.metaapp.common.utils.ConvertUtils;
import core.meta.metaapp.common.utils.StringUtils;
import core.meta.metaapp.common.utils.TypeUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * key-values ser & deser
 */
public class MySer {
    /**
     * Keyed by concrete runtime class, so a subclass and its parent each get their own field set.
     */
    private static final Map<Class<?>, CacheFields> cacheFields = new ConcurrentHashMap<>();

    /**
     * Per-instance log tag, the runtime class's simple name rather than MySer.
     */
    private String TAG = getClass().getSimpleName();

    private static boolean classIgnore(Class<?> cls) {
        return (cls == null || cls == Object.class || cls == MySer.class);
    }

    /**
     * Builds the entry on first use and returns the cached one afterwards; the field set is fixed
     * from then on.
     */
    private static CacheFields getCacheFields(Class<?> cls) {
        if (!cacheFields.containsKey(cls)) {
            synchronized (cacheFields) {
                cacheFields.put(cls, new CacheFields(cls));
            }
        }
        return cacheFields.get(cls);
    }

    private static Field getSerField(Class<?> cls, String name) {
        return getCacheFields(cls).serFields.get(name);
    }

    private Field getSerField(String name) {
        return getSerField(this.getClass(), name);
    }

    private Collection<Field> getSerFields() {
        return getSerFields(this.getClass());
    }

    private Collection<Field> getSerFields(Class<?> cls) {
        return getCacheFields(cls).serFields.values();
    }

    /**
     * Returns true for a key with no matching field, so unknown keys are skipped; only a
     * conversion or set failure gives false.
     */
    private boolean deserialize0(String key, String value) {
        try {
            // find current field
            Field field = getSerField(key);
            if (field == null) return true;
            // deserialize string to object
            Object objValue = ConvertUtils.convert(value, field.getType());
            // set to the field
            field.set(this, objValue);
            return true;
        } catch (Throwable e) { DebugLog.error(TAG, "deserialize failed", key, value, e); }
        return false;
    }

    /**
     * Copies only fields present in both objects with the same name and exact same type; a field
     * that fails to copy is silently left as it was.
     */
    public void copy(MySer other) {
        for (Field thiz : this.getSerFields()) {
            Field that = other.getSerField(thiz.getName());
            if (that == null) continue;
            if (thiz.getType() != that.getType()) continue;
            try {
                thiz.set(this, that.get(other));
            } catch (Throwable ignored) {}
        }
    }
    
    /**
     * A getString error on one key is logged and the loop moves on, but a false from deserialize0
     * stops at once, leaving earlier fields already set.
     */
    public boolean eat(JSONObject json) {
        Iterator<String> ks = json.keys();
        while (ks.hasNext()) {
            String k = ks.next();
            try {
                if (!deserialize0(k, json.getString(k))) return false;
            } catch (Throwable e) { DebugLog.error(TAG, "eat json failed", e); }
        }
        return true;
    }

    public boolean eat(Map<String, String> props) {
        for (Map.Entry<String, String> prop : props.entrySet()) {
            if (!deserialize0(prop.getKey(), prop.getValue())) return false;
        }
        return true;
    }

    public boolean deserialize(File file) {
        return deserialize(StreamToFile.readFile(file));
    }
    
    /**
     * Empty input returns false without touching any field; otherwise the text is split on
     * newlines and handed to the line parser.
     */
    public boolean deserialize(String data) {
        if (StringUtils.isEmpty(data)) return false;
        String[] lines = StringUtils.split(data, "\n");
        try {
            return deserialize(lines);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Only the first '=' splits a line and both sides are trimmed, so "path = a=b " sets field
     * path to "a=b"; blank lines and lines without '=' are skipped.
     */
    public boolean deserialize(String[] lines) {
        for (String line : lines) {
            if (StringUtils.isEmpty(line)) continue;
            int idx0 = line.indexOf('=');
            if (idx0 == -1) continue;
            String k = line.substring(0, idx0).trim();
            String v = line.substring(idx0 + 1).trim();
            if (!deserialize0(k, v)) return false;
        }
        return true;
    }

    public boolean serialize(File file) {
        String data = serialize();
        return StreamToFile.writeFile(file, data);
    }

    /**
     * Writes name=value lines using each value's toString; null fields are left out, line order
     * follows the HashMap and is not fixed, and any read failure returns null.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (Field field : this.getSerFields()) {
            try {
                Object obj = field.get(this);
                if (obj == null) continue;
                sb.append(field.getName()).append('=').append(obj).append('\n');
            } catch (Throwable e) {
                DebugLog.warn(TAG, "serialize failed", field.getName(), e);
                return null;
            }
        }
        return sb.toString();
    }

    /**
     * Null fields are omitted; one failed field makes the whole result null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (Field field : this.getSerFields()) {
            try {
                Object obj = field.get(this);
                if (obj == null) continue;
                json.put(field.getName(), obj);
            } catch (Throwable e) {
                DebugLog.error(TAG, "toJson failed", field.getName(), e);
                json = null;
                break;
            }
        }
        return json;
    }

    /**
     * Unlike toJson, null field values are kept as entries; a failure still turns the whole result
     * into null.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        for (Field field : this.getSerFields()) {
            try {
                map.put(field.getName(), field.get(this));
            } catch (Throwable e) {
                DebugLog.error(TAG, "toMap failed", field.getName(), e);
                map = null;
                break;
            }
        }
        return map;
    }

    /**
     * A failing field is logged and skipped, so the visitor still sees the rest.
     */
    public void visit(Visitor<String, Object> visitor) {
        for (Field field : this.getSerFields()) {
            try {
                visitor.put(field.getName(), field.get(this));
            } catch (Throwable e) {
                DebugLog.error(TAG, "visit error", field.getName(), e);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '\n' + serialize();
    }

    static class CacheFields {
        final Class<?> rootClass;
        final Map<String, Field> serFields;

        CacheFields(Class<?> cls) {
            this.rootClass = cls;
            this.serFields = new HashMap<>();
            collectSerFields(cls);
        }

        /**
         * The subclass is scanned before its superclass, so when both declare the same name the
         * superclass field is put last and is the one kept; fields whose type TypeUtils does not
         * support are left out.
         */
        void collectSerFields(Class<?> cls) {
            if (classIgnore(cls)) return;
            for (Field field : cls.getDeclaredFields()) {
                if (field.getAnnotation(Ser.class) == null) continue;
                if (!TypeUtils.isSupported(field.getType())) continue;
                field.setAccessible(true); serFields.put(field.getName(), field);
            }
            collectSerFields(cls.getSuperclass());
        }
    }
}
