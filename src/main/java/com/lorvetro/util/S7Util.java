/*
 * Decodes raw bytes read from a Siemens S7 PLC; ByteBuffer reads big-endian by default, which
 * matches the S7 byte order. getFswAlarm reads two bytes at offset 0 of DB 9051 and treats a zero
 * INT as no alarm, so bytes 00 05 give 5 and the method returns false.
 */
package com.lorvetro.util;

import java.nio.ByteBuffer;

import com.github.s7connector.api.DaveArea;
import com.github.s7connector.api.S7Connector;

/**
 * 随动夹具DB9051数据解析（S7为大端字节序）
 */
public class S7Util {

    // 4字节REAL
    public static String formatS7Val(byte[] bytes) {
        // Uses the first four bytes as an IEEE float; fewer than four bytes throws
        // BufferUnderflowException.
        return String.valueOf(ByteBuffer.wrap(bytes).getFloat());
    }

    // 2字节INT
    public static Integer formatS7Int(byte[] bytes) {
        // A signed 16-bit value, so bytes FF FF give -1.
        return (int) ByteBuffer.wrap(bytes).getShort();
    }

    // DB9051.0 报警号(INT)，0为无报警：无报警返回true
    public static boolean getFswAlarm(S7Connector s7Connector) {
        return formatS7Int(s7Connector.read(DaveArea.DB, 9051, 2, 0)) == 0;
    }
}
