/*
 * Connects to a barcode scanner over TCP and reads one code per call. connect must run before
 * receiveResponse, which reads byte by byte until a line end. close can run at any time, even if
 * connect was never called.
 */
package com.lorvetro.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扫码枪TCP客户端：扫码枪读到条码后以一行文本（回车或换行结尾）发出
 */
public class TCPClient {
    public static final Logger log = LoggerFactory.getLogger(TCPClient.class);
    public String host;
    public int port;
    public Socket socket;

    public TCPClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void connect() throws IOException {
        socket = new Socket();
        // Gives up after 3 seconds if the scanner does not accept the connection.
        socket.connect(new InetSocketAddress(host, port), 3000);
        // Any later read that waits over 5 seconds throws SocketTimeoutException out of
        // receiveResponse.
        socket.setSoTimeout(5000);
    }

    // 读取一行条码，连接关闭或超时前没有数据时返回空串
    public String receiveResponse() throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            // Line ends before any text are skipped and the first one after text ends the code, so
            // "\r\nABC\r\n" gives ABC and leaves the final \n for the next call to skip.
            if (b == '\r' || b == '\n') {
                if (buf.size() > 0) {
                    break;
                }
                continue;
            }
            buf.write(b);
        }
        // Bytes are collected first and decoded once, so multibyte UTF-8 characters stay whole; a
        // closed stream returns whatever was read, possibly the empty string.
        return buf.toString(StandardCharsets.UTF_8).trim();
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log.error("关闭扫码枪连接失败:" + host, e);
        }
    }
}
