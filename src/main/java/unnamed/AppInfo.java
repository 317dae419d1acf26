/*
 * A plain package-private record with no logic; WadlResManager fills it and hands it to the db
 * helper.
 */
package unnamed;

/**
 * One app_summary row of WADLRES.db (WadlResDbHelper): the app whose resources are kept, where
 * they go, and when its last resource finished.
 */
class AppInfo {
    String appId;
    String appName;
    String packageName;
    String resDir;
    int resDisabled;
    long finishTime;
}
