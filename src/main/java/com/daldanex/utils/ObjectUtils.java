package com.daldanex.utils;

public class ObjectUtils {

    /**
     * Reads value as a long: a Number directly, anything else through its text. Null or text that
     * is not a whole number gives defaultValue.
     */
    public static long convertTolong(Object value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
