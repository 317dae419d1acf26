/*
 * Keeps the in-memory list of app download tasks, restores it from the database at startup, and
 * routes create, pause, resume, delete and query requests either to that list or, for resource
 * tasks, to the resource scheduler. Construction registers four observers on the shared result
 * notifier, then loads stored tasks, drops invalid ones and restarts interrupted ones, in that
 * order, because each step reads state the previous one set. Network change callbacks pause or
 * resume tasks marked by connectivity. Package install and uninstall broadcasts are offered to
 * every task, and a bare status notice goes to the remote service when no task claims the package.
 * A static map from package name to appId answers lookups for packages whose tasks have been
 * removed.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.qphone.base.util.QLog;
import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.gamecenter.wadl.dlmgr.WadlPackageMgr;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;
import com.tencent.mobileqq.msf.sdk.AppNetConnInfo;
import com.tencent.mobileqq.msf.sdk.handler.INetEventHandler;
import com.tencent.open.wadl.WadlJsBridgeUtil;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * 任务管理器
 * 负责各种任务的入口
 * 创建
 * 重启
 * 删除
 * 资源接入
 * 包名查询
 *  */
public class WadlTaskManager implements INetEventHandler
{
    private WadlResultNotifier eventHub;
    private WadlTaskPersister dbObserver;
    private WadlResManager downloadScheduler;
    private WadlPackageMgr installObserver;
    private WadlNotificationManager notificationObserver;
    
    /*
     * 维护一个HashMap<packageName,appId>
     * 用来缓存packageName和appId的对
     */
    public static HashMap<String, String>  packageToAppId = new HashMap<String, String>();
    private Context context;

    public static WadlTaskManager getInstance() {
        return TaskManagerHolder.instance;
    }

    /**
     * Package-private; getInstance returns the single instance built by TaskManagerHolder.
     */
    WadlTaskManager() {
        WadlLog.d("WadlTaskMgr", "##@WadlTaskMgr initing...");
        context = BaseApplicationImpl.getApplication();
        eventHub = WadlResultNotifier.getInstance();
        
        // 创建db
        dbObserver = new WadlTaskPersister(context);
        downloadScheduler = new WadlResManager(context);
        installObserver = new WadlPackageMgr(context);
        notificationObserver = new WadlNotificationManager(context);
        // Observers are registered before any task is loaded or restarted, so result events raised
        // by the restarts below can already reach the database, package, notification and
        // scheduler observers.
        eventHub.addObserver(dbObserver);
        eventHub.addObserver(installObserver);
        eventHub.addObserver(notificationObserver);
        eventHub.addObserver(downloadScheduler);
        HalleyTaskManager.getInstance().init(context);
        loadTasksFromDb();

        //注册网络广播监听器
        try {
            // A registration failure is printed and ignored; cleanup and restart still run, but
            // onNetChangeEvent will not be called by this receiver.
            AppNetConnInfo.registerNetChangeReceiver(BaseApplicationImpl.getApplication(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after loading so stored tasks get checked, and before restarting so removed tasks
        // are not restarted.
        removeInvalidTasks();
        restartUnfinishedTasks();
    }

    /**
     * Field initializers run before the constructor body, so this list already exists when
     * loadTasksFromDb adds to it. Its iterators work on a snapshot, which lets the loops below
     * remove entries while iterating.
     */
    private CopyOnWriteArrayList<WadlTask> tasks = new CopyOnWriteArrayList();

    /**
     * Resource tasks go only to the scheduler queue and never into the task list, so
     * getTaskByAppId and the result queries do not see them, while getQueuedTask does. The new
     * task is returned in either case.
     */
    public WadlTask createWadlTask(WadlParams wadlParam) {

    	WadlLog.d("WadlTaskMgr", "##@createWadlTask params=" + wadlParam);
    	WadlTask task = new WadlTask(wadlParam);
    	task.updateTaskId();
		if (!wadlParam.isResource)
			addTaskToList(task);
		else
			downloadScheduler.enqueue(task);
		
		return task;
    }
    
    public void pauseTask(WadlParams wadlParam) {
    	// Only resource tasks live in the scheduler, so only their pause is forwarded to it.
    	if (wadlParam.isResource) {
    		downloadScheduler.pause(wadlParam.appId);
    	}
    }
    
    public void resumeTask(WadlParams wadlParam) {
    	downloadScheduler.resume(wadlParam.appId, wadlParam.resParam);
    }

    /**
     * Writes an app task's merged params to its stored row. A task without a row yet gets one
     * with its first event.
     */
    public void updateTaskParams(WadlParams wadlParam) {
    	WadlTask task = getTaskByAppId(wadlParam.appId);
    	// Nothing is written for resource tasks, for appIds not in the list, or when the database
    	// has no row for the appId.
    	if (!wadlParam.isResource && task != null && dbObserver.findTask(wadlParam.appId) != null)
    		dbObserver.updateTask(task.getWadlResult(0));
    }

    /**
     * Too little free space for the APK is only logged; the download is still started.
     */
    public void handleInsufficientSpace(WadlParams wadlParam) {
    	WadlLog.d("WadlTaskMgr", "##@handleInsufficientSpace appId=" + wadlParam.appId + ",apkFileSize=" + wadlParam.apkFileSize);
    }
    
    public void deleteTask(String appId) {
		// Stops and removes only the first task whose appId matches, then deletes its download
		// file; a null or empty appId returns before the search.
		boolean deleted = false;
		WadlLog.d("WadlTaskMgr", "##@deleteWadlTask appId=" + appId);
		if (TextUtils.isEmpty(appId))
			return;
		
    	Iterator<WadlTask> localIterator = tasks.iterator(); 
		while (localIterator.hasNext()) {
			WadlTask localWadlTask = localIterator.next();
			if (!localWadlTask.getAppId().equals(appId))
				continue;
			
			// Removal comes before stopping, so the task leaves the list even if deleteDownload
			// throws.
			tasks.remove(localWadlTask);
			// 中止任务并删除安装包
			localWadlTask.deleteDownload();
			WadlUtils.deleteFile(localWadlTask.getDownloadFilePath());
			deleted = true;
			break;
		}
		WadlLog.d("WadlTaskMgr", "##@deleteWadlTask appId=" + appId + ",result=" + deleted);
    }
        
    /**
     * Tasks stored in statuses 1, 2, 3, 4 or 13 are set to status 5 and flagged interrupted, which
     * is the flag restartUnfinishedTasks looks for; tasks in any other status keep it and are not
     * restarted.
     */
    public void loadTasksFromDb() {
    	// This local list shadows the field, which is reached through this.tasks below.
    	List<WadlTask> tasks = dbObserver.loadAllTasks();
        WadlLog.d("WadlTaskMgr", "load wadl task from db size=" + tasks.size());
        for (WadlTask task : tasks) {
			int status = task.getTaskStatus();
			if ((status == 4)
			        || (status == 1)
					|| (status == 3)
					|| (status == 2)
					|| (status == 13)
			        ) {
				task.setTaskStatus(5);    //改变任务的状态
				task.setInterruptedFlag(true);    //设置任务中断标志 用于统一重启任务
			}
			WadlLog.d("WadlTaskMgr", "load wadl task:" + task.toString());
		}
        if (tasks.size() > 0)
			this.tasks.addAll(tasks);
    }
    
    // 删除无效任务的残留记录
    public void removeInvalidTasks() {
        // Works in two passes. The first asks WadlTaskHelper.checkStatus about each task that has
        // params, collects the appIds that come back as 0 and writes any other result back as the
        // task's status. The second pass removes each collected task's download, its file, its
        // list entry and its database row. Tasks with null params are left untouched.
        List<String > delAppList = new ArrayList<String>();
        //扫描集合 找出无效的任务
        for (WadlTask task : tasks) {
        	WadlParams param = task.getWadlParams();
        	if (param == null)
        		continue;
        	int status = WadlTaskHelper.checkStatus(task.taskStatus, param.packageName, task.downloadFilePath); 
        	if (status == 0) {
    			WadlLog.d("WadlTaskMgr", "##@removeInvalidTask,appid:" + task.getAppId() + ",appname:" + param.appName + ",status:" + task.taskStatus);
		        delAppList.add(task.getAppId());
		        //update HashMap.
		        synchronized ("WadlTaskMgr") {
    				// The package-to-appId pair is cached before the task goes, so
    				// getAppIdByPackageName can still answer for this package after the list no
    				// longer holds the task.
    				packageToAppId.put(param.packageName, task.getAppId());
    			}
        	} else {
        		task.setTaskStatus(status);
        	}
        }
        
        WadlLog.d("WadlTaskMgr", "##@removeInvalidTask taskList size=" + tasks.size() + ",delAppList size=" + delAppList.size());
        for (String appId : delAppList) {
	          for (WadlTask task : tasks)
	          	if (task.getAppId().equals(appId)) {
	              // An exception skips the remaining steps for that task, so it can stay in the
	              // list and in the database; the next appId is still processed.
	              try{
	              	task.removeHalleyTask();
	                WadlUtils.deleteFile(task.getDownloadFilePath());
	                tasks.remove(task);
	                dbObserver.deleteTask(appId);
	              }
	              catch (Exception localException1){
	                    localException1.printStackTrace();
	              }
	                // Only the first task with the collected appId is removed.
	                break;
	            }
          }
    }
    
    //重启未完成的下载任务
    private void restartUnfinishedTasks() {
          // Only tasks flagged interrupted are touched, and the flag is cleared before the age
          // check, so a skipped task loses it too. Example: a task created 25 hours ago gives a
          // gap of 90,000,000 ms, which is above 86,400,000, so it is skipped. Without wifi the
          // task is set to status 5 and marked paused by disconnection, so
          // resumeAllTasksOnReconnect starts it once wifi returns.
          boolean wifi = WadlUtils.isUnderWifiConnection();
          WadlLog.d("WadlTaskMgr", "##@restartUnfinishedTask,wifi:" + wifi);
	      for (WadlTask task : tasks)
          {
            WadlLog.d("WadlTaskMgr", "##@WADL.TASK:" + task.getWadlParams() + ",appid:" + task.getAppId() + ",status:" + task.getTaskStatus() + ",isInterruptedFlag:" + task.isInterruptedFlag());
            //重启中断的任务
            if (task.isInterruptedFlag()){
              //重置中断flag
              task.setInterruptedFlag(false);
              long now = System.currentTimeMillis();
              if (now - task.createTime > 86400000L) { //安装包下载时间超过24小时，不再重启下载
            	  QLog.d("WadlTaskMgr",1,"restartUnfinishedTask but cost > 24hour appid="+task.getWadlParams().appId);
            	  continue;
              }
              
              //调用启动任务
              if (wifi) {
            	  task.startDownload();
              }
              else {
            	  task.setTaskStatus(5);
                  task.isPausedByWifiDisconnected = true;
                  //取消通知栏图标
                  WadlNotificationManager.cancelNotification(task.getAppId());
              }
            }
          }
          // The scheduler is told the wifi state only after every listed task has been handled.
          downloadScheduler.onWifiState(wifi);
    }
    
    private void resumeAllTasksOnReconnect()
    {
      // Resumes only tasks marked paused by disconnection and clears that mark, then has the
      // scheduler resume all of its own tasks.
      WadlLog.d("WadlTaskMgr", "##@resumeAllTaskForReconection.,..");
      for (WadlTask task : tasks)
        if (task.isPausedByWifiDisconnected)
        {
        	task.resumeDownload();
            task.isPausedByWifiDisconnected = false;
        }
      downloadScheduler.resumeAll();
    }
    
    private void pauseAllTasksOnDisconnect()
    {
        // Pauses tasks in statuses 2, 3 or 4 that were started under wifi or require wifi, and
        // marks them so the next wifi event resumes them; scheduler tasks are not paused here.
        WadlLog.d("WadlTaskMgr", "##@pauseAllTaskForDisconnection.,..");
        //把所有正在下载的任务停掉
        for (WadlTask task : tasks)
          if ((task.taskStatus == 2 || task.taskStatus == 3 
                  || task.taskStatus == 4)
                  && (task.isStartedUnderWifi || task.isRequireWifi()))
          {
        	task.pauseDownload();
          	task.isPausedByWifiDisconnected = true;
          }
    }


    private void addTaskToList(WadlTask task) {
       WadlLog.d("WadlTaskMgr", "##@addWadlTaskToList task=" + task);
       // Relies on WadlTask equality, so a task equal to one already listed is not added twice.
       if (!tasks.contains(task))
			tasks.add(task);
    }
    
    //某个app安装完成时调用
    public void onAppInstalled(String packageName) {
        WadlLog.d("WadlTaskMgr", "appInstalled:" + packageName);
        // Every listed task is offered the package with no early exit, and any task returning true
        // suppresses the fallback. When none claims it, a bare task with status 9 is built from
        // the appId and sent to the remote service with code 2002.
        boolean bQueryFromTm = true;
        for (TaskPackageListener task : tasks) {
        	if (task.onPackageInstalled(packageName))
        		bQueryFromTm = false;
          }
        if (bQueryFromTm) {
    		WadlLog.d("WadlTaskMgr", "appInstalled,no matching packageName task:" + packageName);  
    		// appId comes first from the cache or the task list, then from WadlJsBridgeUtil. If all of
    		// these fail, nothing is sent.
    		String appId = getAppIdByPackageName(packageName);
    		if (TextUtils.isEmpty(appId)) {
    			try {
    				appId = WadlJsBridgeUtil.getAppIdByPackageName(packageName);
    				WadlLog.d("WadlTaskMgr", "appInstalled,getAppid >>:appId:" + appId + ",packageName:" + packageName);
    			} catch (Exception localException) {
    				WadlLog.e("WadlTaskMgr", "appInstalled,appId:" + appId + ",packageName:" + packageName, localException);
    			}
    			if (TextUtils.isEmpty(appId)) {
    				WadlLog.d("WadlTaskMgr", "appInstalled,cannot get back appid from tm process, packageName:" + packageName);
    				return;
    			}
    		}
    		WadlParams params = new WadlParams(appId, packageName);
    		WadlTask task = new WadlTask(params);
    		task.taskStatus = 9;
    		
    		// 发送给tm
    		WadlRemoteService.getInstance().notifyTaskStatusChanged(2002, task);        	
        }
    }
    
    public void onAppUninstalled(String packageName) {
        WadlLog.d("WadlTaskMgr", "appUninstalled:" + packageName);
        
        // Same flow as onAppInstalled, except the fallback task gets status 12 and is sent with
        // code 3001.
        boolean bQueryFromTm = true;
        for (TaskPackageListener task : tasks) {
        	if (task.onPackageUninstalled(packageName))
        		bQueryFromTm = false;
          }
        if (bQueryFromTm) {
    		WadlLog.d("WadlTaskMgr", "appUninstalled,no matching packageName task:" + packageName);  
    		String appId = getAppIdByPackageName(packageName);
    		if (TextUtils.isEmpty(appId)) {
    			try {
    				appId = WadlJsBridgeUtil.getAppIdByPackageName(packageName);
    				WadlLog.d("WadlTaskMgr", "appUninstalled,getAppid >>:appId:" + appId + ",packageName:" + packageName);
    			} catch (Exception localException) {
    				WadlLog.e("WadlTaskMgr", "appUninstalled,appId:" + appId + ",packageName:" + packageName, localException);
    			}
    			if (TextUtils.isEmpty(appId)) {
    				WadlLog.d("WadlTaskMgr", "appUninstalled,cannot get back appid from tm process, packageName:" + packageName);
    				return;
    			}
    		}
    		WadlParams params = new WadlParams(appId, packageName);
    		WadlTask task = new WadlTask(params);
    		task.taskStatus = 12;
    		
    		// 发送给tm
    		WadlRemoteService.getInstance().notifyTaskStatusChanged(3001, task);        	
        }
    }
    
    
    private String getAppIdByPackageName(String packageName)
    {
      // Checks the static cache first and falls back to the task list only when the cached value
      // is null or empty. The result is null when the map has no entry and no task matches, which
      // callers catch with TextUtils.isEmpty. Exceptions are logged and the value found so far is
      // returned.
      String appId = "";
      try{
	    	synchronized ("WadlTaskMgr") {
				appId = packageToAppId.get(packageName);
				if (TextUtils.isEmpty(appId)) {
					WadlTask task = getTaskByPackageName(packageName);
					if (task != null)
						appId = task.getAppId();
				}
	      }
      }catch(Exception e) {
    	  WadlLog.d("WadlTaskMgr", "getBackedAppIdByPageName:", e);
      }

      return appId;
    }
    
    //如果传入的是all 获取所有任务的结果，否则获取via匹配的任务结果
    public ArrayList<WadlResult> getTaskResults(String query) {
		// The ALL_TASK_QUERY_IDENTITY marker selects every task that notifies the H5 page, and any
		// other string matches tasks whose params.via equals it. In both branches only results
		// from getWadlResult(4000) that pass isValid are kept.
		ArrayList<WadlResult> localArrayList = new ArrayList<WadlResult>();
		// 查询条件为空时，返回一个空列表
		if (TextUtils.isEmpty(query)) {
			return localArrayList;
		}

		if (query.equals("ALL_TASK_QUERY_IDENTITY")) {
			// 查询全部任务信息
			for (WadlTask localWadlTask : tasks) {
				if (!localWadlTask.isNotifyH5Page())
					continue;

				WadlResult wadlResult = localWadlTask.getWadlResult(4000);
				if (wadlResult.isValid())
					localArrayList.add(wadlResult);
			}
		} else {
			//查询指定via的任务信息
			Iterator<WadlTask> localIterator = tasks.iterator();
			while (localIterator.hasNext()) {
				WadlTask localWadlTask = localIterator.next();
				WadlParams param = localWadlTask.getWadlParams();
				if (param == null)
					continue;
				if (!TextUtils.equals(param.via, query))
					continue;
				if (!localWadlTask.isNotifyH5Page())
					continue;
				WadlResult wadlResult = localWadlTask.getWadlResult(4000);
				if (wadlResult.isValid())
					localArrayList.add(wadlResult);
			}
		}
        return localArrayList;
    }
    
    public ArrayList<WadlResult> getH5TaskResults() {
    	// Same filter as the all-tasks query, except tasks with null params are skipped first.
    	ArrayList<WadlResult> result = new ArrayList();
    	List<WadlTask> list = tasks;
    	Iterator<WadlTask> localIterator=list.iterator();     
    	while (localIterator.hasNext()) {
    		WadlTask localWadlTask = localIterator.next();
    		if (localWadlTask.getWadlParams() == null)
    			continue;
    		else if (!localWadlTask.isNotifyH5Page())
    			continue;
    		WadlResult wadlResult = localWadlTask.getWadlResult(4000);

    		if (wadlResult.isValid())
    			result.add(wadlResult);
    	}
    	return result;
    }
    
    /*
     * 按照下载状态排序的结果列表
     */
    public ArrayList<WadlResult> getSortedResultsForAppIds(ArrayList<String> appIds)
    {
    	// Picks, for each requested appId in order, the first listed task with that appId that
    	// notifies the H5 page, so a repeated appId yields that task twice. Collections.sort is
    	// stable, so tasks with equal status keep request order: statuses 3, 1, 3 come out as 1,
    	// 3, 3 with the two 3s in their original order. Invalid results are dropped after sorting.
    	ArrayList<WadlTask> tmpResults = new ArrayList<WadlTask>();
	    for (String appId : appIds)
	      for (WadlTask localWadlTask1 : tasks)
	        if ((localWadlTask1.getAppId().equals(appId)) && (localWadlTask1.isNotifyH5Page()))
	        {
	              tmpResults.add(localWadlTask1);
	              break;
	        }
	    if (tmpResults.size() > 0)
	      Collections.sort(tmpResults, new TaskStatusComparator(this));
	    	
	    ArrayList<WadlResult> results = new ArrayList<WadlResult>();
	    for (WadlTask task: tmpResults) {
	      WadlResult result = task.getWadlResult(4000);
	      if (result.isValid())
	            results.add(result);
	     }
	     return results;
    }

    /*
     * 返回所有的任务
     */
    public List<WadlTask> getTasks() {
        // Returns the field itself, not a copy, so changes made by callers change the manager's
        // tasks.
        return tasks;
    }

    /*
     * 根据appId返回对应的任务
     */
    public WadlTask getTaskByAppId(String appId) {
        // TextUtils.equals handles null appIds; the first match wins, and null means no listed
        // task. Resource tasks queued by createWadlTask are found through getQueuedTask instead.
        for (WadlTask task : tasks)
            if (TextUtils.equals(task.getAppId(), appId))
                return task;
        return null;
    }
        
    public WadlTask getQueuedTask(String appId) {
        return downloadScheduler.findTask(appId);
    }

    /*
     * 根据包名返回对应的任务
     */
    public WadlTask getTaskByPackageName(String packageName) {
        // Tasks with null params are skipped, and the first package match wins.
        for (WadlTask task : tasks) {
	        WadlParams param = task.getWadlParams();
	        if ((param!=null)&& (TextUtils.equals(param.packageName, packageName)))
	            return task;
        }
        return null;
    }

    /**
     * Shared by all three branches of onNetChangeEvent, so one debounce window covers both pausing
     * and resuming. It starts at 0, so the first event always passes.
     */
    private static long lastNetChangeTime;
    
    /**
     * isOk is only logged; the current connection type decides what happens. Example: a wifi event
     * at time 0 resumes tasks. A mobile event at 800 ms falls within the 1000 ms window and is
     * dropped without updating the timestamp, so a second mobile event at 1100 ms does pause.
     */
    @Override
    public void onNetChangeEvent(boolean isOk) {
    	WadlLog.d("WadlTaskMgr", "##@onNetChangeEvent:" + isOk);
        long now = System.currentTimeMillis();
        // Mobile data counts as losing wifi, but pauseAllTasksOnDisconnect only stops tasks
        // started under wifi or requiring it.
        if (AppNetConnInfo.isMobileConn()) {//当前使用的是移动网络
			WadlLog.d("WadlTaskMgr", "##@mobile connect");
			if (now - lastNetChangeTime > 1000L) {
				lastNetChangeTime = now;
				pauseAllTasksOnDisconnect();
			}
        } else if (AppNetConnInfo.isWifiConn()) {    //当前手机使用的是wifi
			WadlLog.d("WadlTaskMgr", "##@wifi connect");
			if (now - lastNetChangeTime > 500L) {
				lastNetChangeTime = now;
				resumeAllTasksOnReconnect();
			}
		} else {// 网络断开
			WadlLog.d("WadlTaskMgr", "##@no connect");
			if (now - lastNetChangeTime > 1000L) {
				lastNetChangeTime = now;
				pauseAllTasksOnDisconnect();
			 }
		}
	}
}
