/*
 * Stores download tasks in the single table TASKS of WADLTASK.db, keyed by appId, at schema
 * version 27. The helper never opens the database itself: callers must pass in writable and
 * readable handles through the setters before calling any insert, delete, update or query method.
 * Rows written from ContentValues are read back into WadlTask objects by cursorToTask. Every data
 * method is synchronized on the helper instance, so calls from different threads run one at a
 * time.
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

public class WadlTaskDbHelper
  extends SQLiteOpenHelper
{
  private SQLiteDatabase writableDatabase;
  private SQLiteDatabase readableDatabase;
  
  public void setReadableDatabase(SQLiteDatabase database)
  {
    this.readableDatabase = database;
  }
  
  public void setWritableDatabase(SQLiteDatabase database)
  {
    this.writableDatabase = database;
  }
  
  public WadlTaskDbHelper(Context context)
  {
    // Raising this version number makes SQLiteOpenHelper call onUpgrade on existing databases.
    super(context, "WADLTASK.db", null, 27);
  }
  
  @Override
  public void onCreate(SQLiteDatabase database)
  {
    WadlLogger.info("WadlTaskPrsHelper", "##@DatabaseHelper onCreate");
    // With appId as the primary key, each app has at most one row. A second insert for the same
    // appId fails, and SQLiteDatabase.insert returns -1.
    String createSql = "CREATE TABLE TASKS (appId TEXT NOT NULL, apkUrl TEXT NOT NULL, via TEXT NOT NULL, " + "appName TEXT, iconUrl TEXT, packageName TEXT, " + "versionCode INTEGER, totalSize INTEGER, downloadSize INTEGER, " + "status INTEGER ," + "savePath TEXT," + "fromWebUrl TEXT," + "adtag TEXT, " + "apkSign TEXT, " + "taskId TEXT, " + "createTime INTEGER, " + "apkChannel TEXT, " + "flags INTEGER, " + "actionFrom INTEGER, " + "extraData TEXT, " + "PRIMARY KEY(appId))";
    WadlLogger.info("WadlTaskPrsHelper", "create db:" + createSql);
    database.execSQL(createSql);
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
  {
    WadlLogger.info("WadlTaskPrsHelper", "##@DatabaseHelper onUpgrade oldVersion=" + oldVersion + ",newVersion=" + newVersion);
    // Any version change drops all saved tasks and recreates an empty table; no rows are migrated.
    database.execSQL("DROP TABLE IF EXISTS TASKS");
    onCreate(database);
  }
  
  @Override
  public void onOpen(SQLiteDatabase database)
  {
    WadlLogger.info("WadlTaskPrsHelper", "##@DatabaseHelper onOpen Begin");
    super.onOpen(database);
  }
  
  public synchronized long insertTask(ContentValues values)
  {
    try
    {
      // Returns the new row id, or -1 if insert reports failure or throws.
      return this.writableDatabase.insert("TASKS", null, values);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    return -1L;
  }
  
  public synchronized int deleteTask(String appId)
  {
    String[] whereArgs = new String[1];
    whereArgs[0] = appId;
    WadlLogger.info("WadlTaskPrsHelper", "delete task appId=" + appId);
    // Returns the number of rows removed, 0 when no row matches; unlike insert, errors here are
    // not caught.
    return this.writableDatabase.delete("TASKS", "appId=?", whereArgs);
  }
  
  public synchronized int updateTask(String appId, ContentValues values)
  {
    String[] whereArgs = new String[1];
    whereArgs[0] = appId;
    try
    {
      // No matching row returns 0 and logs an error; -1 is returned only when the database is
      // full.
      int updated = this.writableDatabase.update("TASKS", values, "appId=?", whereArgs);
      if (updated <= 0)
      {
        WadlLogger.error("WadlTaskPrsHelper", "update database error appId=" + appId);
      }
      return updated;
    }
    catch (SQLiteFullException exception)
    {
      exception.printStackTrace();
      WadlLogger.error("WadlTaskPrsHelper", "update database exception:" + exception.getMessage());
      return -1;
    }
  }
  
  public synchronized List<WadlTask> getTasksByAppId(String appId)
  {
    List<WadlTask> tasks = new ArrayList<>();
    // A null appId returns an empty list without querying.
    if (appId != null)
    {
      String[] whereArgs = new String[1];
      whereArgs[0] = appId;
      // Because appId is the primary key, this matches at most one row.
      Cursor cursor = this.readableDatabase.query("TASKS", new String[] { "*" }, "appId=?", whereArgs, null, null, null);
      try
      {
        // An error partway through keeps the tasks already read and still closes the cursor.
        while ((cursor != null) && (cursor.moveToNext()))
        {
          WadlTask task = cursorToTask(cursor);
          if (task != null) {
            tasks.add(task);
          }
        }
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
      finally
      {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return tasks;
  }
  
  public synchronized List<WadlTask> getAllTasks()
  {
    List<WadlTask> tasks = new ArrayList<>();
    // Returns every stored task with no ordering clause, so the order follows whatever SQLite
    // yields.
    Cursor cursor = this.readableDatabase.rawQuery("select * from TASKS", null);
    try
    {
      while ((cursor != null) && (cursor.moveToNext()))
      {
        WadlTask task = cursorToTask(cursor);
        if (task != null) {
          tasks.add(task);
        }
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    return tasks;
  }
  
  private WadlTask cursorToTask(Cursor cursor)
  {
    WadlTask task = null;
    if (cursor != null)
    {
      WadlParams params = new WadlParams();
      // Columns are looked up by name, so the column order in the CREATE statement does not
      // matter; every column of the table is read back here.
      params.appId = cursor.getString(cursor.getColumnIndex("appId"));
      params.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
      params.apkUrl = cursor.getString(cursor.getColumnIndex("apkUrl"));
      params.apkSign = cursor.getString(cursor.getColumnIndex("apkSign"));
      params.versionCode = cursor.getInt(cursor.getColumnIndex("versionCode"));
      params.appName = cursor.getString(cursor.getColumnIndex("appName"));
      params.iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
      params.apkChannel = cursor.getString(cursor.getColumnIndex("apkChannel"));
      params.via = cursor.getString(cursor.getColumnIndex("via"));
      params.flags = cursor.getInt(cursor.getColumnIndex("flags"));
      params.fromWebUrl = cursor.getString(cursor.getColumnIndex("fromWebUrl"));
      params.actionFrom = cursor.getInt(cursor.getColumnIndex("actionFrom"));
      params.adtag = cursor.getString(cursor.getColumnIndex("adtag"));
      params.extraData = cursor.getString(cursor.getColumnIndex("extraData"));
      task = new WadlTask(params);
      // Size, path, status, id and time are set on the task after construction, overriding
      // whatever the constructor set for them.
      task.fileSize = cursor.getLong(cursor.getColumnIndex("totalSize"));
      task.downloadFileSize = cursor.getLong(cursor.getColumnIndex("downloadSize"));
      task.downloadFilePath = cursor.getString(cursor.getColumnIndex("savePath"));
      task.taskStatus = cursor.getInt(cursor.getColumnIndex("status"));
      task.taskId = cursor.getString(cursor.getColumnIndex("taskId"));
      task.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
    }
    return task;
  }
}
