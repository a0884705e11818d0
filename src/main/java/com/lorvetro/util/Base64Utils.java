/*
 * Encodes a string's UTF-8 bytes as standard Base64 text, so "ab" becomes "YWI=".
 */
package com.lorvetro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Utils {

    // 字符串转Base64
    public static String getBase64(String str) {
        return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
    }
}
