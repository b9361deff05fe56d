/*
 * Converts a string into a value of a requested class. parseAs throws on unsupported classes or
 * bad input, while parseAsOrNull catches any exception, logs a warning and returns null.
 */
package io.mend.core.util;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SimpleValueParsing {
    @SuppressWarnings("unchecked")
    public static <T> T parseAsOrNull(String input, Class<T> targetType, String errorDescIfNotParsedOrNull) {
        try {
            // The unchecked cast works because parseAs returns the boxed wrapper for primitive
            // classes, and int.class is a Class<Integer>.
            return (T) parseAs(input, targetType);
        } catch (Exception ex) {
            // Picks the log format that includes the caller's description only when one is given.
            if (null == errorDescIfNotParsedOrNull) {
                log.warn("Unable to parse {} as {}", input, targetType.getName(), ex);
            } else {
                log.warn("Unable to parse {} as {} ({})", input, targetType.getName(), errorDescIfNotParsedOrNull, ex);
            }
            return null;
        }
    }

    public static Object parseAs(String input, Class<?> targetType) throws Exception {
        if (targetType == String.class) return input;
        else if (targetType == Character.class || targetType == char.class) return input.charAt(0);
        else if (targetType == Boolean.class || targetType == boolean.class) return Boolean.parseBoolean(input);
        else if (targetType == Byte.class || targetType == byte.class) return Byte.parseByte(input);
        else if (targetType == Short.class || targetType == short.class) return Short.parseShort(input);
        else if (targetType == Integer.class || targetType == int.class) return Integer.parseInt(input);
        else if (targetType == Long.class || targetType == long.class) return Long.parseLong(input);
        else if (targetType == Float.class || targetType == float.class) return Float.parseFloat(input);
        else if (targetType == Double.class || targetType == double.class) return Double.parseDouble(input);
        else if (Set.class.isAssignableFrom(targetType)) {
            // Any Set subtype yields a set of trimmed strings, so "a, b,,a" becomes {"a","b"}.
            return Arrays.stream(input.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toUnmodifiableSet());
        }
        else throw new Exception("Unsupported class for parsing: " + targetType);
    }
}
