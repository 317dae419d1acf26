// Stand-in for the host messaging SDK's server-time source: the server is out of reach, so the
// device clock gives the time (in seconds).
package com.tencent.mobileqq.msf.core;

public class NetConnInfoCenter {
    public static long getServerTime() {
        return System.currentTimeMillis() / 1000L;
    }
}
