/*
 * A key is assembled through its Builder, which collects the name, the class, an optional class
 * name and the multi-value and override flags, and is then fixed in final fields. Equality and
 * hashing look only at keyName and clazz, so the flags and clazzName ride along without changing
 * which slot a key names. toString gives just keyName.
 */
package com.me.dmj.core.factory;

import java.util.Objects;

/**
 * Names one pluggable implementation slot of DmFactoryProvider. Two keys are equal when their
 * names and classes are.
 */
public final class DmFactoryKey<V> {

    private final String keyName;
    private final Class<V> clazz;
    private final String clazzName;
    private final boolean multiValue;
    private final boolean overRideAllowed;

    private DmFactoryKey(Builder<V> builder) {
        this.keyName = builder.keyName;
        this.clazz = builder.clazz;
        // An explicit clazzName wins; otherwise clazz.getName() is used, so
        // newBuilder(String.class) with no setClazzName yields "java.lang.String". If both are
        // null, clazzName stays null.
        this.clazzName = builder.clazzName != null ? builder.clazzName : (clazz == null ? null : clazz.getName());
        this.multiValue = builder.multiValue;
        this.overRideAllowed = builder.overRideAllowed;
    }

    public static <V> Builder<V> newBuilder(Class<V> clazz) {
        return new Builder<>(clazz);
    }

    public Class<V> getClazz() {
        return clazz;
    }

    public String getClazzName() {
        return clazzName;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public boolean isOverRideAllowed() {
        return overRideAllowed;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DmFactoryKey)) {
            return false;
        }
        DmFactoryKey<?> other = (DmFactoryKey<?>) obj;
        // multiValue, overRideAllowed and clazzName are left out, so two keys that differ only in
        // these are equal. A null keyName matches only another null keyName with the same class.
        return Objects.equals(keyName, other.keyName) && Objects.equals(clazz, other.clazz);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields equals compares, so keys that are equal always hash alike
        // in maps.
        return Objects.hash(keyName, clazz);
    }

    @Override
    public String toString() {
        return keyName;
    }

    /**
     * Each build call copies the builder's current values into a new key, so one builder can yield
     * several keys. Unset fields stay null, or false for the flags.
     */
    public static final class Builder<V> {
        private final Class<V> clazz;
        private String keyName;
        private String clazzName;
        private boolean multiValue;
        private boolean overRideAllowed;

        private Builder(Class<V> clazz) {
            this.clazz = clazz;
        }

        public Builder<V> setKeyName(String keyName) {
            this.keyName = keyName;
            return this;
        }

        public Builder<V> setClazzName(String clazzName) {
            this.clazzName = clazzName;
            return this;
        }

        public Builder<V> setMultiValue(boolean multiValue) {
            this.multiValue = multiValue;
            return this;
        }

        public Builder<V> setOverRideAllowed(boolean overRideAllowed) {
            this.overRideAllowed = overRideAllowed;
            return this;
        }

        public DmFactoryKey<V> build() {
            return new DmFactoryKey<>(this);
        }
    }
}
