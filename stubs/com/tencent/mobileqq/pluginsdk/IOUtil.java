// Stand-in for the plug-in SDK's IO helper: closes a stream quietly.
package com.tencent.mobileqq.pluginsdk;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {
    public static void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
