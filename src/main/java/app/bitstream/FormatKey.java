/*
 * Identifies a data format by a name and the Java class of its values, which defaults to byte
 * arrays. Two keys are equal when their value classes match (or both are null) and their names
 * produce the same case-folded hash. Hashes are computed lazily and cached in both keys during
 * equals.
 */
package app.bitstream;

import java.io.Serializable;

public class FormatKey implements Cloneable, Serializable {

    public static final Class defaultClass = CodecUtil.byteArrayClass;

    public long hash;
    public String name;
    public Class valueClass;

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FormatKey))
            return false;
        // When the other object is a strict subclass, the subclass's own equals decides.
        if (CodecUtil.isProperSubclass(other.getClass(), this.getClass()))
            return other.equals(this);
        FormatKey other2 = (FormatKey) other;
        boolean eq;
        if (other2.valueClass == null && valueClass == null)
            eq = true;
        else if (other2.valueClass != null && valueClass != null)
            eq = other2.valueClass.equals(this.valueClass);
        else
            eq = false;
        // Identical name references are equal without hashing. Different references are compared
        // by hash, so "ilbc" and "ILBC" compare equal.
        if (eq && other2.name != this.name) {
            if (other2.name == null || this.name == null) {
                eq = false;
            } else {
                // A hash of 0 means not yet computed, so a name that truly hashes to 0 is
                // recomputed on every call.
                if (hash == 0)
                    hash = CodecUtil.hashName(this.name);
                if (other2.hash == 0)
                    other2.hash = other2.name != null ? CodecUtil.hashName(other2.name) : 0;
                eq = hash == other2.hash;
            }
        }
        return eq;
    }

    @Override
    public String toString() {
        return name;
    }

    public FormatKey(String name) {
        this.name = name;
        valueClass = defaultClass;
    }

    public FormatKey(String name, Class valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    @Override
    public Object clone() {
        // Only the name and value class are carried over, so the clone's cached hash starts at 0
        // again.
        return new FormatKey(this.name, this.valueClass);
    }
}
