/*
 * Static helpers for blank checks, random ids, password masking, exception-chain inspection,
 * duration text and building Jackson nodes for UI sections. None holds state.
 */
package com.valnetra.server.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.lang3.tuple.Pair;

public final class Utils {

    private Utils() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isEmpty(String value) {
        return StringUtils.isBlank(value);
    }

    public static boolean isEmpty(Collection<?> values) {
        // Null counts as empty, so callers need no separate null check.
        return values == null || values.isEmpty();
    }

    /** Random lower-case letters and digits, e.g. a path suffix. */
    public static String generateRandomId(int length) {
        // A length of 0 gives an empty string; a negative length throws IllegalArgumentException.
        return RandomStringUtils.random(length, "abcdefghijklmnopqrstuvwxyz0123456789");
    }

    /** A password for toString: a fixed mask that shows neither value nor length; null stays null. */
    public static String displayPassword(String password) {
        return password == null ? null : "********";
    }

    /** A password for a log line: one '*' per character; null stays null. */
    public static String maskPassword(String password) {
        // "." does not match line terminators, so "ab\ncd" becomes "**\n**".
        return password == null ? null : password.replaceAll(".", "*");
    }

    /** True when the exception or any of its causes is an instance of the given type. */
    public static boolean exceptionIsInstanceOf(Throwable throwable, Class<? extends Throwable> type) {
        // indexOfType also matches subclasses; a null throwable gives -1 and so false.
        return ExceptionUtils.indexOfType(throwable, type) >= 0;
    }

    /** Milliseconds as HH:mm:ss, e.g. 3725000 gives 01:02:05. */
    public static String formatTimeFromMsec(long msec) {
        // Hours are not wrapped at 24, e.g. 90000000 gives 25:00:00; a negative value throws
        // IllegalArgumentException.
        return DurationFormatUtils.formatDuration(msec, "HH:mm:ss");
    }

    /** The message of the innermost cause that has one, else the name of the innermost cause. */
    public static String formatExceptionMessage(Throwable throwable) {
        // A null throwable gives an empty list, and the final line then throws
        // IndexOutOfBoundsException, so callers must pass a non-null value.
        List<Throwable> chain = ExceptionUtils.getThrowableList(throwable);
        // Walks from the innermost cause outwards, e.g. RuntimeException("wrap", new
        // IOException()) returns "wrap", because the inner exception has no message.
        for (int i = chain.size() - 1; i >= 0; i--) {
            if (StringUtils.isNotBlank(chain.get(i).getMessage())) {
                return chain.get(i).getMessage();
            }
        }
        return chain.get(chain.size() - 1).getClass().getSimpleName();
    }

    /** A UI section: {caption, data: [{label, value}, ...]}. */
    public static JsonNode createUIResponseNode(String caption, List<Pair<String, String>> rows) {
        ObjectNode node = JsonNodeFactory.instance.objectNode().put("caption", caption);
        ArrayNode data = node.putArray("data");
        // Rows keep their list order; a null label or value is written as JSON null.
        rows.forEach(row -> data.addObject().put("label", row.getLeft()).put("value", row.getRight()));
        return node;
    }
}
