// Stand-in for the host messaging SDK's network-change callback.
package com.tencent.mobileqq.msf.sdk.handler;

public interface INetEventHandler {
    void onNetChangeEvent(boolean connected);
}
