/*
 * Blocking network helpers that turn every failure into a sentinel, null or -1, instead of an
 * exception, so worker threads can branch on the result.
 */
package com.dorvitra.app.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;

/**
 * 网络工具方法：均为阻塞调用，需在后台线程执行。
 */
public final class NetUtils {
    private NetUtils() {
    }

    /** GET 请求，返回 2xx 响应体（UTF-8）；失败返回 null */
    public static String httpGet(String url, int connectMs, int readMs) {
        HttpURLConnection conn = null;
        try {
            // A URL that does not open an HTTP connection fails this cast, and the catch turns it
            // into null.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectMs);
            conn.setReadTimeout(readMs);
            // getResponseCode sends the request. A non-2xx code returns null before any body is
            // read, and finally still disconnects.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                // Bytes are collected whole and decoded once, so a multi-byte UTF-8 character
                // split across two 8192-byte reads still decodes correctly.
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** TCP 连接耗时（毫秒，含 DNS 解析）；失败返回 -1 */
    public static long tcpLatency(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            long begin = System.currentTimeMillis();
            // The InetSocketAddress is built after begin is taken, so its name lookup is counted,
            // while timeoutMs bounds only the connect. A refused, unresolved or timed-out
            // connection returns -1.
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return System.currentTimeMillis() - begin;
        } catch (Exception e) {
            return -1;
        }
    }

    /** 本机第一个非回环 IPv4 地址；没有则返回 null */
    public static String getLocalIpv4() {
        try {
            // Interfaces and addresses are taken in enumeration order, so the result is the first
            // IPv4 address of the first up, non-loopback interface. IPv6 addresses are skipped,
            // and any exception ends in null.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
