// Stand-in for the Halley download SDK: the downloader. Holds the added tasks and runs them on daemon
// thread pools, one per DownloaderTaskCategory (2 threads unless setTaskNumForCategory says otherwise;
// the number counts when the category's first task runs).
package com.tencent.hlyyb.downloader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Downloader {
    private final List<DownloaderTask> tasks = new CopyOnWriteArrayList<>();
    private final Map<DownloaderTaskCategory, Integer> taskNum = new EnumMap<>(DownloaderTaskCategory.class);
    private final Map<DownloaderTaskCategory, ExecutorService> pools = new EnumMap<>(DownloaderTaskCategory.class);
    volatile int progressInterval;

    /** Least time in ms between two received callbacks of a task (the last one always comes). */
    public void setProgressInterval(int ms) {
        progressInterval = ms;
    }

    public synchronized void setTaskNumForCategory(DownloaderTaskCategory category, int num) {
        taskNum.put(category, num);
    }

    /** The SDK's own usage statistics; nothing is sent from here. */
    public void enableUserAction(boolean enable) {
    }

    /** The task is made PENDING and is not added; addNewTask (or resume) starts it. type and key are not used by the stand-in. */
    public DownloaderTask createNewTask(int type, String key, String url, String dir, String fileName,
            DownloaderTaskListener listener) {
        return new DownloaderTask(this, type, key, url, dir, fileName, listener);
    }

    /** Adds the task to the list and starts it. */
    public void addNewTask(DownloaderTask task) {
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
        task.resume();
    }

    /** Removes and stops the task (no callback); with deleteFile its file, whole or partial, goes too. */
    public void deleteTask(DownloaderTask task, boolean deleteFile) {
        tasks.remove(task);
        task.delete(deleteFile);
    }

    public List<DownloaderTask> getAllTasks() {
        return new ArrayList<>(tasks);
    }

    /** Added tasks that are not COMPLETE. */
    public List<DownloaderTask> getIncompleteTasks() {
        List<DownloaderTask> list = new ArrayList<>();
        for (DownloaderTask task : tasks) {
            if (task.getStatus() != DownloaderTaskStatus.COMPLETE) {
                list.add(task);
            }
        }
        return list;
    }

    synchronized void execute(DownloaderTask task) {
        DownloaderTaskCategory category = task.getCategory();
        ExecutorService pool = pools.get(category);
        if (pool == null) {
            pool = Executors.newFixedThreadPool(taskNum.getOrDefault(category, 2), r -> {
                Thread t = new Thread(r, "halley-" + category);
                t.setDaemon(true);
                return t;
            });
            pools.put(category, pool);
        }
        pool.execute(task::run);
    }
}
