// Stand-in for the host app's constants: report names of the network types HttpUtil.getNetworkType gives.
package com.tencent.mobileqq.app;

public class AppConstants {
    public static final String[] NET_TYPE_NAMES = {"unknown", "wifi", "mobile"};
}
