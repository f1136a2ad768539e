/*
 * Turns an IPv4 address, given as dotted text or as raw bytes, into a long by shifting in one
 * octet at a time, so the first octet lands highest.
 */
package net.telvania.util;

/**
 * IPv4 address conversions to the unsigned number that index records are sorted by.
 */
public class IPUtil {

    // "a.b.c.d" 转为 a*2^24 + b*2^16 + c*2^8 + d
    public static long ipStr2Long(String ipStr) {
        long ip = 0;
        for (String part : ipStr.split("\\.")) {
            ip = (ip << 8) | Long.parseLong(part);
        }
        return ip;
    }

    // 4 个地址字节，高位在前，每个字节按无符号读取
    public static long ipBytes2Long(byte[] bytes) {
        long ip = 0;
        for (byte b : bytes) {
            // Without the mask, a byte above 127 such as 183 would sign-extend and set every
            // higher bit.
            ip = (ip << 8) | (b & 0xFF);
        }
        return ip;
    }
}
