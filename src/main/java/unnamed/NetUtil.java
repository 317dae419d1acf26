/*
 * One static connectivity check through ConnectivityManager.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as the download service sees it.
 */
public class NetUtil
{
  /**
   * True when the device has an active, connected network of any kind.
   */
  public static boolean isNetworkConnected(Context context)
  {
    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network the info is null; a network that is still connecting does not count.
    NetworkInfo info = manager.getActiveNetworkInfo();
    return (info != null) && (info.isConnected());
  }
}
