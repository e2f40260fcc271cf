/*
 * Holds player settings as one map from key to a value of any of four kinds. Each getter returns
 * the stored value only when its type matches, so a key set with setString reads as the default
 * through getInteger.
 */
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

/**
 * 播放器参数配置：键到值的映射
 */
public class AVOptions {

    /**
     * One key holds one value; calling another setter with the same key replaces it, whatever its
     * type.
     */
    private final Map<String, Object> options = new HashMap<String, Object>();

    public boolean containsKey(String key) {
        return options.containsKey(key);
    }

    public void setInteger(String key, int value) {
        options.put(key, value);
    }

    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    /**
     * A missing key and a value of another type both give defaultValue, so getInteger(key), which
     * passes 0, can't tell an unset key from a stored 0.
     */
    public int getInteger(String key, int defaultValue) {
        Object value = options.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void setString(String key, String value) {
        options.put(key, value);
    }

    public String getString(String key) {
        Object value = options.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void setStringArray(String key, String[] value) {
        options.put(key, value);
    }

    public String[] getStringArray(String key) {
        Object value = options.get(key);
        return value instanceof String[] ? (String[]) value : null;
    }

    public void setByteArray(String key, byte[] value) {
        options.put(key, value);
    }

    public byte[] getByteArray(String key) {
        Object value = options.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }
}
