// Stand-in for the main app's in-app browser screen (opened with a "url" extra).
package com.tencent.mobileqq.activity;

import android.app.Activity;

public class QQBrowserActivity extends Activity {
}
