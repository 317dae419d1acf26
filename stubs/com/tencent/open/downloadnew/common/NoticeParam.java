// Stand-in for the host app's download-notification parameters, carried in notification intents.
package com.tencent.open.downloadnew.common;

import java.io.Serializable;

public class NoticeParam implements Serializable {
    public String appId;
    public String title;
    public String url;
    public int downloadType;
    public String notifyKey;
    public int notifyType;
    public String packageName;
    public String via;
    public String extraData;
}
