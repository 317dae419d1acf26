// Stand-in for the host app's common data adapter: gives the process's Application context.
package com.tencent.open.adapter;

import android.content.Context;

import com.tencent.common.app.BaseApplicationImpl;

public class CommonDataAdapter {
    private static final CommonDataAdapter INSTANCE = new CommonDataAdapter();

    public static CommonDataAdapter getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return BaseApplicationImpl.getContext();
    }
}
