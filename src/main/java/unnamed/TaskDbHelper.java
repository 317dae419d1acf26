/*
 * Stores download task records in one SQLite table keyed by appId and rebuilds them as WadlTask
 * objects. The read and write database handles come from outside through the two setters and must
 * be set before any insert, update, delete or query. Every data method is synchronized on the
 * helper, so calls from different threads run one at a time. A schema version change drops and
 * recreates the table, so stored tasks do not survive it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import cooperation.wadl.ipc.WadlParams;

import java.util.ArrayList;
import java.util.List;

public class TaskDbHelper extends SQLiteOpenHelper
{

  /**
   * Used by queryTasksByAppId and queryAllTasks; null until setReadDb is called.
   */
  private SQLiteDatabase readDb;
  /**
   * Used by insertTask, deleteTask and updateTask; null until setWriteDb is called.
   */
  private SQLiteDatabase writeDb;

  public void setReadDb(SQLiteDatabase db)
  {
    this.readDb = db;
  }

  public void setWriteDb(SQLiteDatabase db)
  {
    this.writeDb = db;
  }

  public TaskDbHelper(Context context)
  {
    // Version 27; raising it makes SQLiteOpenHelper call onUpgrade on existing databases, which
    // wipes the table.
    super(context, "WADLTASK.db", null, 27);
  }

  public void onCreate(SQLiteDatabase db)
  {
    WadlLog.info("WadlTaskPrsHelper", "##@DatabaseHelper onCreate");
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("create db:").append("CREATE TABLE TASKS (appId TEXT NOT NULL, apkUrl TEXT NOT NULL, via TEXT NOT NULL, appName TEXT, iconUrl TEXT, packageName TEXT, versionCode INTEGER, totalSize INTEGER, downloadSize INTEGER, status INTEGER ,savePath TEXT,fromWebUrl TEXT,adtag TEXT, apkSign TEXT, taskId TEXT, createTime INTEGER, apkChannel TEXT, flags INTEGER, actionFrom INTEGER, extraData TEXT, PRIMARY KEY(appId))");
    WadlLog.info("WadlTaskPrsHelper", localStringBuilder.toString());
    // appId is the primary key, so each app has at most one row. Inserts that lack appId, apkUrl
    // or via break the NOT NULL constraints.
    db.execSQL("CREATE TABLE TASKS (appId TEXT NOT NULL, apkUrl TEXT NOT NULL, via TEXT NOT NULL, appName TEXT, iconUrl TEXT, packageName TEXT, versionCode INTEGER, totalSize INTEGER, downloadSize INTEGER, status INTEGER ,savePath TEXT,fromWebUrl TEXT,adtag TEXT, apkSign TEXT, taskId TEXT, createTime INTEGER, apkChannel TEXT, flags INTEGER, actionFrom INTEGER, extraData TEXT, PRIMARY KEY(appId))");
  }

  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("##@DatabaseHelper onUpgrade").append(" oldVersion=").append(oldVersion).append(",newVersion=").append(newVersion);
    WadlLog.info("WadlTaskPrsHelper", localStringBuilder.toString());
    // Drops the table for any oldVersion, so all saved tasks are lost. onCreate then rebuilds the
    // current schema on the same db.
    db.execSQL("DROP TABLE IF EXISTS TASKS");
    onCreate(db);
  }

  public void onOpen(SQLiteDatabase db)
  {
    WadlLog.info("WadlTaskPrsHelper", "##@DatabaseHelper onOpen Begin");
    super.onOpen(db);
  }

  /**
   * Returns the new row id from SQLiteDatabase.insert. Returns -1 when insert reports a failure,
   * such as a duplicate appId, or when an exception is thrown; the exception is only printed.
   */
  public synchronized long insertTask(ContentValues values)
  {
    try
    {
      long l = this.writeDb.insert("TASKS", null, values);
      return l;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1L;
  }

  /**
   * Binds appid as a query argument and returns the number of rows deleted: 0 if none matched, at
   * most 1 because of the primary key. Exceptions are not caught here.
   */
  public synchronized int deleteTask(String appid)
  {
    String[] arrayOfString = new String[1];
    arrayOfString[0] = appid;
    WadlLog.info("WadlTaskPrsHelper", new StringBuilder().append("delete task appId=").append(appid).toString());
    int i = this.writeDb.delete("TASKS", "appId=?", arrayOfString);
    return i;
  }

  /**
   * Overwrites only the columns present in values for this appId's row. A result of 0 means no row
   * matched and is logged, and -1 means the database was full; other exceptions propagate.
   */
  public synchronized int updateTask(String appId, ContentValues values)
  {
    String[] arrayOfString = new String[1];
    arrayOfString[0] = appId;
    try
    {
      int i = this.writeDb.update("TASKS", values, "appId=?", arrayOfString);
      if (i <= 0)
        WadlLog.error("WadlTaskPrsHelper", new StringBuilder().append("update database error appId=").append(appId).toString());
      return i;
    }
    catch (SQLiteFullException localSQLiteFullException)
    {
      localSQLiteFullException.printStackTrace();
      WadlLog.error("WadlTaskPrsHelper", new StringBuilder().append("update database exception:").append(localSQLiteFullException.getMessage()).toString());
      return -1;
    }
  }

  /**
   * Returns an empty list for a null appId without touching the database. Otherwise the list holds
   * at most one task, because appId is the primary key.
   */
  public synchronized List<WadlTask> queryTasksByAppId(String appId)
  {
    List<WadlTask> localList = new ArrayList();
    if (appId == null)
      return localList;
    String[] arrayOfString = new String[1];
    arrayOfString[0] = appId;
    Cursor localCursor = this.readDb.query("TASKS", new String[] { "*" }, "appId=?", arrayOfString, null, null, null);
    try
    {
      WadlTask localWadlTask;
      // An exception while reading rows is printed, and the tasks read so far are still returned.
      // The finally block closes the cursor in every case.
      while ((localCursor != null) && (localCursor.moveToNext()))
      {
        localWadlTask = readTask(localCursor);
        if (localWadlTask != null)
          localList.add(localWadlTask);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    finally
    {
      if (localCursor != null)
        localCursor.close();
    }
    return localList;
  }

  public synchronized List<WadlTask> queryAllTasks()
  {
    List<WadlTask> localList = new ArrayList();
    Cursor localCursor = readDb.rawQuery("select * from TASKS", null);
    try
    {
      WadlTask localWadlTask;
      while ((localCursor != null) && (localCursor.moveToNext()))
      {
        localWadlTask = readTask(localCursor);
        if (localWadlTask != null)
          localList.add(localWadlTask);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    finally
    {
      if (localCursor != null)
        localCursor.close();
    }
    return localList;
  }

  /**
   * Looks up each column by name and copies it into a WadlParams, then builds a WadlTask from it.
   * Size, path, status, taskId and createTime are set on the task directly. The cursor must
   * already be on a row. totalSize maps to fileSize, downloadSize to downloadFileSize and savePath
   * to downloadFilePath.
   */
  private WadlTask readTask(Cursor cursor)
  {
    if (cursor != null)
    {
      WadlParams localWadlParams = new WadlParams();
      localWadlParams.appId = cursor.getString(cursor.getColumnIndex("appId"));
      localWadlParams.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
      localWadlParams.apkUrl = cursor.getString(cursor.getColumnIndex("apkUrl"));
      localWadlParams.apkSign = cursor.getString(cursor.getColumnIndex("apkSign"));
      localWadlParams.versionCode = cursor.getInt(cursor.getColumnIndex("versionCode"));
      localWadlParams.appName = cursor.getString(cursor.getColumnIndex("appName"));
      localWadlParams.iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
      localWadlParams.apkChannel = cursor.getString(cursor.getColumnIndex("apkChannel"));
      localWadlParams.via = cursor.getString(cursor.getColumnIndex("via"));
      localWadlParams.flags = cursor.getInt(cursor.getColumnIndex("flags"));
      localWadlParams.fromWebUrl = cursor.getString(cursor.getColumnIndex("fromWebUrl"));
      localWadlParams.actionFrom = cursor.getInt(cursor.getColumnIndex("actionFrom"));
      localWadlParams.adtag = cursor.getString(cursor.getColumnIndex("adtag"));
      localWadlParams.extraData = cursor.getString(cursor.getColumnIndex("extraData"));
      WadlTask localWadlTask = new WadlTask(localWadlParams);
      localWadlTask.fileSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
      localWadlTask.downloadFileSize = cursor.getLong(cursor.getColumnIndex("downloadSize"));
      localWadlTask.downloadFilePath = cursor.getString(cursor.getColumnIndex("savePath"));
      localWadlTask.taskStatus = cursor.getInt(cursor.getColumnIndex("status"));
      localWadlTask.taskId = cursor.getString(cursor.getColumnIndex("taskId"));
      localWadlTask.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
      return localWadlTask;
    }
    return null;
  }
}
