/*
 * Escapes control characters so a message stays on one log line: carriage return, newline and tab
 * become two-character escapes, and other ISO control characters become unicode escapes.
 */
package com.huawei.fastresolve.common.util;

/**
 * 日志编码, 防止日志注入
 */
public final class LogEncode {
    private LogEncode() {
    }

    /**
     * 将换行符等控制字符转义, 使文本只占一行日志
     *
     * @param message 原始文本
     * @return 转义后的文本
     */
    public static String encodeForLog(String message) {
        // A null message is returned as null rather than turned into text.
        if (message == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(message.length());
        for (char ch : message.toCharArray()) {
            if (ch == '\r') {
                encoded.append("\\r");
            } else if (ch == '\n') {
                encoded.append("\\n");
            } else if (ch == '\t') {
                encoded.append("\\t");
            } else if (Character.isISOControl(ch)) {
                encoded.append(String.format("\\u%04x", (int) ch));
            } else {
                encoded.append(ch);
            }
        }
        return encoded.toString();
    }
}
