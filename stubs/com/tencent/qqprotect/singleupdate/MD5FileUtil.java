// Stand-in for the host app's MD5 helper: bytes as lower-case hex.
package com.tencent.qqprotect.singleupdate;

public class MD5FileUtil {
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
