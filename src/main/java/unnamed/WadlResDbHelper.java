/*
 * Stores resource download tasks and per-app summaries in a local SQLite database with two tables:
 * res_detail, keyed by resId, and app_summary, keyed by appId. Callers must pass in open database
 * handles through setWritableDb and setReadableDb before any data method runs, because those
 * methods use the stored fields and never open the database themselves. Writes turn a WadlResult
 * or AppInfo into column values through toTaskValues or toAppSummaryValues, and reads rebuild
 * objects from cursor rows by column name. Every data method is synchronized on the helper
 * instance, so calls from different threads run one at a time.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WadlResDbHelper extends SQLiteOpenHelper {

    @Override
    public void onCreate(SQLiteDatabase db) {
        WadlLogger.info("WadlResPrsHelper", "##@DatabaseHelper onCreate");
        // app_summary holds one row per appId, and the primary key makes a second insert with the
        // same appId fail instead of adding a row.
        String createAppSummarySql = "CREATE TABLE app_summary (appId TEXT NOT NULL, appName TEXT, packageName TEXT, resDir TEXT, resDisabled INTEGER, finishTime INTEGER, PRIMARY KEY(appId))";
        WadlLogger.info("WadlResPrsHelper", "create db:" + createAppSummarySql);
        db.execSQL(createAppSummarySql);
        // res_detail holds one row per resId, and its appId column links each resource row to an
        // app, which is what queryTasksByAppId filters on.
        String createResDetailSql =
                "CREATE TABLE res_detail (resId TEXT NOT NULL, apkUrl TEXT NOT NULL, via TEXT NOT NULL, appName TEXT, " +
                        "iconUrl TEXT, packageName TEXT, versionCode INTEGER, totalSize INTEGER, downloadSize INTEGER, " +
                        "status INTEGER ,savePath TEXT,fromWebUrl TEXT,adtag TEXT, apkSign TEXT, taskId TEXT, createTime INTEGER," +
                        " apkChannel TEXT, flags INTEGER, actionFrom INTEGER, extraData TEXT, resIndex INTEGER, resMd5 TEXT," +
                        " resName TEXT, resUrl TEXT, resVersionCode TEXT, appId TEXT NOT NULL, PRIMARY KEY(resId))";
        WadlLogger.info("WadlResPrsHelper", "create db:" + createResDetailSql);
        db.execSQL(createResDetailSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no stored data: both tables are dropped and onCreate rebuilds them
        // empty with the current schema.
        db.execSQL("DROP TABLE IF EXISTS res_detail");
        db.execSQL("DROP TABLE IF EXISTS app_summary");
        onCreate(db);
    }

    /**
     * Both handles stay null until the setters run; with a null handle, insertTask and
     * insertAppSummary return -1 through their catch, while the other data methods throw a
     * NullPointerException once they reach the query or write.
     */
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;

    public void setReadableDb(SQLiteDatabase readableDb) {
        this.readableDb = readableDb;
    }

    public void setWritableDb(SQLiteDatabase writableDb) {
        this.writableDb = writableDb;
    }

    public WadlResDbHelper(Context context) {
        // Sets the database file name and schema version 1; raising this version makes the
        // framework call onUpgrade, which wipes both tables.
        super(context, "WADLRES.db", null, 1);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        WadlLogger.info("WadlResPrsHelper", "##@DatabaseHelper onOpen Begin");
        super.onOpen(db);
    }

    /**
     * Returns null when the result or its params are null, despite the annotation. resId comes
     * from getResId(); sizes, status, save path, taskId and createTime come from the WadlResult,
     * and every other column comes from its WadlParams. The column names here must match the
     * CREATE statement in onCreate and the reads in cursorToTask.
     */
    private ContentValues toTaskValues(@NonNull WadlResult wadlResult) {
        if (wadlResult == null || wadlResult.wadlParams == null) {
            return null;
        }
        WadlParams wadlParams = wadlResult.wadlParams;
        ContentValues values = new ContentValues();
        values.put("resId", wadlParams.getResId());
        values.put("appId", wadlParams.appId);
        values.put("apkUrl", wadlParams.apkUrl);
        values.put("via", wadlParams.via);
        values.put("appName", wadlParams.appName);
        values.put("packageName", wadlParams.packageName);
        values.put("versionCode", wadlParams.versionCode);
        values.put("totalSize", wadlResult.fileSize);
        values.put("downloadSize", wadlResult.downloadFileSize);
        values.put("status", wadlResult.taskStatus);
        values.put("savePath", wadlResult.downloadFilePath);
        values.put("fromWebUrl", wadlParams.fromWebUrl);
        values.put("adtag", wadlParams.adtag);
        values.put("apkSign", wadlParams.apkSign);
        values.put("taskId", wadlResult.taskId);
        values.put("createTime", wadlResult.createTime);
        values.put("apkChannel", wadlParams.apkChannel);
        values.put("flags", wadlParams.flags);
        values.put("actionFrom", wadlParams.actionFrom);
        values.put("extraData", wadlParams.extraData);
        values.put("resIndex", wadlParams.resIndex);
        values.put("resMd5", wadlParams.resMd5);
        values.put("resName", wadlParams.resName);
        values.put("resUrl", wadlParams.resUrl);
        values.put("resVersionCode", wadlParams.resVersionCode);
        return values;
    }


    /**
     * Copies the six AppInfo fields into app_summary columns of the same names, and returns null
     * for a null appInfo.
     */
    private ContentValues toAppSummaryValues(@NonNull AppInfo appInfo) {
        if (appInfo == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("appId", appInfo.appId);
        values.put("appName", appInfo.appName);
        values.put("packageName", appInfo.packageName);
        values.put("resDir", appInfo.resDir);
        values.put("resDisabled", appInfo.resDisabled);
        values.put("finishTime", appInfo.finishTime);
        return values;
    }


    /**
     * Adds a new res_detail row and returns its row id. It returns -1 when the insert fails, for
     * example when the resId already exists, or when an exception is caught. Existing rows are
     * never replaced here; updateTask overwrites them.
     */
    synchronized long insertTask(WadlResult wadlResult) {
        ContentValues values = toTaskValues(wadlResult);
        long result = -1;
        try {
            result = writableDb.insert("res_detail", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the number of rows removed: 0 when the resId is not stored, and at most 1 because
     * resId is the primary key.
     */
    synchronized int deleteTask(String resId) {
        String[] whereArgs = {resId};
        WadlLogger.info("WadlResPrsHelper", "delete task resId=" + resId);
        return writableDb.delete("res_detail", "resId=?", whereArgs);
    }

    /**
     * wadlResult and its params must be non-null, because getResId() is read before toTaskValues
     * can make its null check. Every column of the matching row is overwritten. The method returns
     * the number of rows changed, which is 0 and logged as an error when no row has this resId, or
     * -1 when the database is full.
     */
    synchronized int updateTask(WadlResult wadlResult) {
        String resId = wadlResult.wadlParams.getResId();
        String[] whereArgs = {resId};
        ContentValues values = toTaskValues(wadlResult);
        try {
            int result = writableDb.update("res_detail", values, "resId=?", whereArgs);
            if (result <= 0) {
                WadlLogger.error("WadlResPrsHelper", "update database error resId=" + resId);
            }
            return result;
        } catch (SQLiteFullException e) {
            e.printStackTrace();
            WadlLogger.error("WadlResPrsHelper", "update database exception:" + e.getMessage());
            return -1;
        }
    }

    /**
     * resId is the primary key, so the list holds at most one task; a null resId returns an empty
     * list without touching the database. An exception while reading rows is printed, the tasks
     * collected so far are returned, and the cursor is still closed.
     */
    synchronized List<WadlTask> queryTasksByResId(String resId) {
        List<WadlTask> result = new ArrayList<WadlTask>();
        if (resId == null) {
            return result;
        }
        String[] whereArgs = {resId};
        Cursor cursor = readableDb.query("res_detail", new String[]{"*"}, "resId=?", whereArgs, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                WadlTask task = cursorToTask(cursor);
                if (task != null) {
                    result.add(task);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Collects every resource row that belongs to one app. The result is empty for a null appId or
     * when nothing matches, and there is no ORDER BY, so row order is whatever SQLite returns.
     */
    public synchronized List<WadlTask> queryTasksByAppId(String appId) {
        List<WadlTask> result = new ArrayList<WadlTask>();
        if (appId == null) {
            return result;
        }
        String[] whereArgs = {appId};
        Cursor cursor = readableDb.query("res_detail", new String[]{"*"}, "appId=?", whereArgs, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                WadlTask task = cursorToTask(cursor);
                if (task != null) {
                    result.add(task);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Every stored resource row is returned in a map keyed by resId; because resId is the table's
     * primary key, no two rows land on the same key.
     */
    public synchronized Map<String, WadlTask> queryAllTasks() {
        Map<String, WadlTask> result = new HashMap<String, WadlTask>();
        Cursor cursor = readableDb.rawQuery("select * from res_detail", null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                WadlTask task = cursorToTask(cursor);
                if (task != null) {
                    result.put(task.getWadlParams().getResId(), task);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads each column by name, so the column order in the table does not matter, and keys the
     * map by appId, the table's primary key.
     */
    public synchronized Map<String, AppInfo> queryAllAppSummaries() {
        Map<String, AppInfo> result = new HashMap<String, AppInfo>();
        Cursor cursor = readableDb.rawQuery("select * from app_summary", null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                AppInfo appInfo = new AppInfo();
                appInfo.appId = cursor.getString(cursor.getColumnIndex("appId"));
                appInfo.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                appInfo.appName = cursor.getString(cursor.getColumnIndex("appName"));
                appInfo.resDir = cursor.getString(cursor.getColumnIndex("resDir"));
                appInfo.resDisabled = cursor.getInt(cursor.getColumnIndex("resDisabled"));
                appInfo.finishTime = cursor.getLong(cursor.getColumnIndex("finishTime"));
                result.put(appInfo.appId, appInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds a WadlTask from the row the cursor currently points at, so the caller must already
     * have moved the cursor onto a row. It returns null only for a null cursor.
     */
    private WadlTask cursorToTask(Cursor cursor) {
        if (cursor != null) {
            WadlParams wadlParams = new WadlParams();
            wadlParams.appId = (cursor.getString(cursor.getColumnIndex("appId")));
            wadlParams.packageName = (cursor.getString(cursor.getColumnIndex("packageName")));
            wadlParams.apkUrl = (cursor.getString(cursor.getColumnIndex("apkUrl")));
            wadlParams.apkSign = (cursor.getString(cursor.getColumnIndex("apkSign")));
            wadlParams.versionCode = (cursor.getInt(cursor.getColumnIndex("versionCode")));
            wadlParams.appName = (cursor.getString(cursor.getColumnIndex("appName")));
            wadlParams.apkChannel = (cursor.getString(cursor.getColumnIndex("apkChannel")));
            wadlParams.via = (cursor.getString(cursor.getColumnIndex("via")));
            wadlParams.flags = (cursor.getInt(cursor.getColumnIndex("flags")));
            wadlParams.fromWebUrl = (cursor.getString(cursor.getColumnIndex("fromWebUrl")));
            wadlParams.actionFrom = (cursor.getInt(cursor.getColumnIndex("actionFrom")));
            wadlParams.adtag = (cursor.getString(cursor.getColumnIndex("adtag")));
            wadlParams.extraData = (cursor.getString(cursor.getColumnIndex("extraData")));
            // Every task rebuilt here is flagged as restored from the database and as a resource,
            // whatever the row holds.
            wadlParams.restoredFromDb = (true);
            wadlParams.isResource = true;
            wadlParams.resIndex = (cursor.getInt(cursor.getColumnIndex("resIndex")));
            wadlParams.resMd5 = (cursor.getString(cursor.getColumnIndex("resMd5")));
            wadlParams.resName = (cursor.getString(cursor.getColumnIndex("resName")));
            wadlParams.resUrl = (cursor.getString(cursor.getColumnIndex("resUrl")));
            wadlParams.resVersionCode = (cursor.getString(cursor.getColumnIndex("resVersionCode")));
            // Download state is set on the task after construction, taken from the columns that
            // toTaskValues filled from the WadlResult.
            WadlTask task = new WadlTask(wadlParams);
            task.fileSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
            task.downloadFileSize = cursor.getLong(cursor.getColumnIndex("downloadSize"));
            task.downloadFilePath = cursor.getString(cursor.getColumnIndex("savePath"));
            task.taskStatus = cursor.getInt(cursor.getColumnIndex("status"));
            task.taskId = cursor.getString(cursor.getColumnIndex("taskId"));
            task.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
            return task;
        }
        return null;
    }


    /**
     * Adds a new app_summary row and returns its row id, or -1 when the appId already exists or an
     * exception is caught; updateAppSummary changes existing rows.
     */
    synchronized long insertAppSummary(AppInfo appInfo) {
        ContentValues values = toAppSummaryValues(appInfo);
        long result = -1;
        try {
            result = writableDb.insert("app_summary", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * appInfo must be non-null because appId is read before any check. All six columns are
     * overwritten, and the method returns the number of rows changed, 0 when no row has this
     * appId, or -1 when the database is full.
     */
    synchronized int updateAppSummary(AppInfo appInfo) {
        String appId = appInfo.appId;
        String[] whereArgs = {appId};
        ContentValues values = toAppSummaryValues(appInfo);
        try {
            int result = writableDb.update("app_summary", values, "appId=?", whereArgs);
            if (result <= 0) {
                WadlLogger.error("WadlResPrsHelper", "updateAppInfo error appInfo=" + appInfo);
            }
            return result;
        } catch (SQLiteFullException e) {
            WadlLogger.error("WadlResPrsHelper", "updateAppInfo exception:" + e.getMessage());
            return -1;
        }
    }

}
