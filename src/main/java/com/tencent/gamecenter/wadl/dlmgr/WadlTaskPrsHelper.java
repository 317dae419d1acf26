/*
 * Persists download tasks in a SQLite table named TASKS, one row per appId, and rebuilds them as
 * WadlTask objects. The caller creates the helper, then must pass readable and writable database
 * handles through the two setters before any data call, because those methods use the stored
 * handles rather than opening the database themselves. Writes take a ContentValues keyed by the
 * column-name constants, and reads select every column and map each row back through buildTask.
 * All data methods are synchronized on the helper, so calls from different threads run one at a
 * time.
 */
package com.tencent.gamecenter.wadl.dlmgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.open.wadl.WLog;

import cooperation.wadl.ipc.WadlParams;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title: WadlTaskPrsHelper
 * @Description: 下载的每个wadltask信息持久化
 */
public class WadlTaskPrsHelper extends SQLiteOpenHelper {

    /**
     * DB表
     */
    public static final String TABLE = "TASKS";

    /**
     * DB 列
     */
    public static final String APPID = "appId";
    public static final String APKURL = "apkUrl";
    public static final String VIA = "via";
    public static final String APPNAME = "appName";
    public static final String ICONURL = "iconUrl";
    public static final String PACKAGENAME = "packageName";
    public static final String VERSIONCODE = "versionCode";
    public static final String TOTALSIZE = "totalSize";
    public static final String DOWNLOADSIZE = "downloadSize";
    public static final String STATUS = "status";
    public static final String SAVEPATH = "savePath";
    public static final String FROMWEBURL = "fromWebUrl";
    public static final String ADTAG = "adtag";
    public static final String APKSIGN = "apkSign";
    public static final String TASKID = "taskId";//task唯一id
    public static final String CREATETIME = "createTime";
    public static final String APKCHANNEL = "apkChannel";//保存yyb下载渠道号
    public static final String FLAGS = "flags";
    public static final String ACTIONFROM = "actionFrom";
    public static final String EXTRADATA = "extraData";

    private static final String DATABASE_NAME = "WADLTASK.db";

    /**
     * Raising this number triggers onUpgrade, which drops the table, so every stored task is lost
     * on the first open after the change.
     */
    private static final int DATABASE_VERSION = 27;
    /**
     * Reads go through mRDB and writes through mWDB; both stay null until the setters run, so a
     * data call made earlier throws a NullPointerException.
     */
    private SQLiteDatabase mRDB;
    private SQLiteDatabase mWDB;

    public void setReadableDb(SQLiteDatabase rDb) {
        mRDB = rDb;
    }

    public void setWritableDb(SQLiteDatabase wDb) {
        mWDB = wDb;
    }

    public WadlTaskPrsHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        WLog.info("WadlTaskPrsHelper", "##@DatabaseHelper onCreate");
        // appId is the primary key, so the table holds at most one task per app; appId, apkUrl and
        // via are NOT NULL, so an insert lacking any of them is rejected.
        final String DATABASE_CREATE_SCRIPT = "CREATE TABLE " + TABLE + " (" + APPID
                + " TEXT NOT NULL, " + APKURL + " TEXT NOT NULL, " + VIA
                + " TEXT NOT NULL, " + APPNAME + " TEXT, " + ICONURL + " TEXT, "
                + PACKAGENAME + " TEXT, " + VERSIONCODE + " INTEGER, "
                + TOTALSIZE + " INTEGER, " + DOWNLOADSIZE + " INTEGER, "
                + STATUS + " INTEGER ," + SAVEPATH + " TEXT," + FROMWEBURL + " TEXT," + ADTAG + " TEXT, "
                   + APKSIGN + " TEXT, " + TASKID + " TEXT, " + CREATETIME + " INTEGER, "
                + APKCHANNEL + " TEXT, " + FLAGS + " INTEGER, " + ACTIONFROM + " INTEGER, "
                + EXTRADATA + " TEXT" + ", PRIMARY KEY" + "(" + APPID + "))";
        WLog.info("WadlTaskPrsHelper", "create db:" + DATABASE_CREATE_SCRIPT);
        db.execSQL(DATABASE_CREATE_SCRIPT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        WLog.info("WadlTaskPrsHelper", "##@DatabaseHelper onUpgrade oldVersion=" + oldVersion + ",newVersion=" + newVersion);
        // There is no column-by-column migration: the old table and all its rows are discarded,
        // and onCreate rebuilds the current schema whatever oldVersion was.
        final String DATABASE_DROP_SCRIPT = "DROP TABLE IF EXISTS " + TABLE;
        db.execSQL(DATABASE_DROP_SCRIPT);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        WLog.info("WadlTaskPrsHelper", "##@DatabaseHelper onOpen Begin");
        super.onOpen(db);
    }

    /**
     * Returns the new row id, or -1 on failure; SQLiteDatabase.insert reports conflicts such as a
     * second row with an existing appId as -1, and any thrown exception is caught and also ends as
     * -1.
     */
    public synchronized long insertTask(ContentValues values) {
        long ret = -1L;
        try {
            ret = mWDB.insert(TABLE, null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the number of rows removed, 0 or 1 given the appId key; unlike the other writes,
     * database exceptions here are not caught and reach the caller.
     */
    public synchronized int deleteTask(String appId) {
        String whereClause = APPID + "=?";
        String[] whereArgs = {appId};
        WLog.info("WadlTaskPrsHelper", "delete task appId=" + appId);
        return mWDB.delete(TABLE, whereClause, whereArgs);
    }

    /**
     * Returns 0 when no row has this appId (logged as an error) and -1 only when the disk is full;
     * other exceptions propagate. Only columns present in values are overwritten, so an update can
     * carry just downloadSize and status.
     */
    public synchronized int updateTask(String appId, ContentValues values) {
        int ret = -1;
        String whereClause = APPID + "=?";
        String[] whereArgs = {appId};
        try {
            ret = mWDB.update(TABLE, values, whereClause, whereArgs);
            if (ret <= 0) {
                WLog.error("WadlTaskPrsHelper", "update database error appId=" + appId);
            }
        } catch (SQLiteFullException ex) {
            ex.printStackTrace();
            WLog.error("WadlTaskPrsHelper", "update database exception:" + ex.getMessage());
        }
        return ret;
    }

    /**
     * A null appId returns an empty list without touching the database; because appId is the key,
     * the list otherwise holds zero or one task.
     */
    public synchronized List<WadlTask> queryByAppId(String appId) {
        List<WadlTask> wadlTaskList = new ArrayList();
        if (appId == null) {
            return wadlTaskList;
        }

        String[] columns = {"*"};
        String whereClause = APPID + "=?";
        String[] whereArgs = {appId};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        // The query runs outside the try, so its own exceptions propagate; failures while reading
        // rows are swallowed and leave the tasks built so far, and the finally block closes the
        // cursor either way.
        Cursor cursor = mRDB.query(TABLE, columns, whereClause, whereArgs,
                groupBy, having, orderBy);
        try {
            WadlTask wadlTask;
            while (cursor != null && cursor.moveToNext()) {
                if ((wadlTask = buildTask(cursor)) != null) {
                    wadlTaskList.add(wadlTask);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return wadlTaskList;
    }

    /**
     * Uses the same row-mapping loop as queryByAppId over the whole table, with no ORDER BY, so
     * task order is whatever SQLite returns.
     */
    public synchronized List<WadlTask> queryAll() {
        List<WadlTask> wadlTaskList = new ArrayList();
        String sql = "select * from " + TABLE;
        Cursor cursor = mRDB.rawQuery(sql, null);
        try {
            WadlTask wadlTask;
            while (cursor != null && cursor.moveToNext()) {
                if ((wadlTask = buildTask(cursor)) != null) {
                    wadlTaskList.add(wadlTask);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return wadlTaskList;
    }

    /**
     * Column positions are looked up by name on every row, so the mapping holds for any column
     * order as long as the cursor has all these columns, which select * ensures. A NULL INTEGER
     * column reads back as 0, so a row inserted without totalSize yields fileSize 0.
     */
    private WadlTask buildTask(Cursor cursor) {
        WadlTask wadlTask = null;
        if (cursor != null) {
            WadlParams wadlParams = new WadlParams();
            wadlParams.appId = (cursor.getString(cursor.getColumnIndex(APPID)));
            wadlParams.packageName = (cursor.getString(cursor.getColumnIndex(PACKAGENAME)));
            wadlParams.apkUrl = (cursor.getString(cursor.getColumnIndex(APKURL)));
            wadlParams.apkSign = (cursor.getString(cursor.getColumnIndex(APKSIGN)));
            wadlParams.versionCode = (cursor.getInt(cursor.getColumnIndex(VERSIONCODE)));
            wadlParams.appName = (cursor.getString(cursor.getColumnIndex(APPNAME)));
            wadlParams.iconUrl = (cursor.getString(cursor.getColumnIndex(ICONURL)));
            wadlParams.apkChannel = (cursor.getString(cursor.getColumnIndex(APKCHANNEL)));
            wadlParams.via = (cursor.getString(cursor.getColumnIndex(VIA)));
            wadlParams.flags = (cursor.getInt(cursor.getColumnIndex(FLAGS)));
            wadlParams.fromWebUrl = (cursor.getString(cursor.getColumnIndex(FROMWEBURL)));
            wadlParams.actionFrom = (cursor.getInt(cursor.getColumnIndex(ACTIONFROM)));
            wadlParams.adtag = (cursor.getString(cursor.getColumnIndex(ADTAG)));
            wadlParams.extraData = (cursor.getString(cursor.getColumnIndex(EXTRADATA)));
            // The row's request fields form the task's WadlParams, and size, progress, path,
            // status, id and creation time are then set directly on the task object.
            wadlTask = new WadlTask(wadlParams);
            wadlTask.fileSize = cursor.getLong(cursor
                    .getColumnIndex(TOTALSIZE));
            wadlTask.downloadFileSize = cursor.getLong(cursor
                    .getColumnIndex(DOWNLOADSIZE));
            wadlTask.downloadFilePath = cursor.getString(cursor
                    .getColumnIndex(SAVEPATH));
            wadlTask.taskStatus = cursor.getInt(cursor.getColumnIndex(STATUS));
            wadlTask.taskId = cursor
                    .getString(cursor.getColumnIndex(TASKID));
            wadlTask.createTime = (cursor.getLong(cursor
                    .getColumnIndex(CREATETIME)));
        }
        return wadlTask;
    }
}
