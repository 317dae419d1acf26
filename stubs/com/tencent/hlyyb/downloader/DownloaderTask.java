// Stand-in for the Halley download SDK: one download, a plain HTTP GET (HttpURLConnection) of url into
// dir/fileName, run on the Downloader's threads. A run continues from the bytes already on disk with a
// Range request; a 200 answer rewrites the file from the start, and a 416 (the bytes on disk do not fit)
// fetches the whole file again.
// Fail codes (getFailCode): the HTTP status for a non-2xx answer (e.g. 404, 500); -1 for an I/O or
// network error (bad URL, no connection, broken transfer, file not writable).
package com.tencent.hlyyb.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloaderTask {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final int CHUNK = 64 * 1024;

    private final Downloader downloader;
    private final String id = String.valueOf(NEXT_ID.incrementAndGet());
    private final String url;
    private final String dir;
    private final String fileName;
    private final DownloaderTaskListener listener;
    private volatile DownloaderTaskCategory category = DownloaderTaskCategory.Cate_Default;
    private String appScene;
    private String apkId;

    private volatile DownloaderTaskStatus status = DownloaderTaskStatus.PENDING;
    private volatile long receivedLength;
    private volatile long totalLength;
    private volatile long averageSpeed;
    private volatile int failCode;
    /** submitted to the pool and not yet ended */
    private boolean active;
    /** run() is past its start and may write the file */
    private boolean running;
    private volatile boolean stopRequested;
    /** resume() came while a stop was still under way: the task runs again once that run has ended */
    private boolean resumeRequested;
    private HttpURLConnection connection;

    DownloaderTask(Downloader downloader, int type, String key, String url, String dir, String fileName,
            DownloaderTaskListener listener) {
        this.downloader = downloader;
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
        this.listener = listener;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return new File(dir, fileName).getPath();
    }

    public DownloaderTaskCategory getCategory() {
        return category;
    }

    public void setCategory(DownloaderTaskCategory category) {
        this.category = category;
    }

    public void setAppScene(String appScene) {
        this.appScene = appScene;
    }

    public void setApkId(String apkId) {
        this.apkId = apkId;
    }

    public DownloaderTaskStatus getStatus() {
        return status;
    }

    /** Waiting for a download thread or transferring. */
    public synchronized boolean isRunning() {
        return active;
    }

    /** Bytes in the file so far. */
    public long getReceivedLength() {
        return receivedLength;
    }

    /** Whole file size once detected; 0 while unknown (set to the received length at completion). */
    public long getTotalLength() {
        return totalLength;
    }

    public int getPercentage() {
        long total = totalLength;
        return total > 0 ? (int) (receivedLength * 100 / total) : 0;
    }

    /** Bytes per second over the last run. */
    public long getAverageSpeed() {
        return averageSpeed;
    }

    public int getFailCode() {
        return failCode;
    }

    /** Starts the task (reports pending, then runs it) unless it is already running, complete or deleted; on a task that is stopping, once it has stopped. */
    public void resume() {
        synchronized (this) {
            if (status == DownloaderTaskStatus.COMPLETE || status == DownloaderTaskStatus.DELETED) {
                return;
            }
            if (active) {
                resumeRequested = stopRequested;
                return;
            }
            active = true;
            stopRequested = false;
            status = DownloaderTaskStatus.PENDING;
        }
        listener.onTaskPendingMainloop(this);
        downloader.execute(this);
    }

    /** Stops a running task, which then reports paused keeping its partial file; a pending or failed idle task reports paused at once. */
    public void pause() {
        synchronized (this) {
            if (active) {
                stop();
                return;
            }
            if (status != DownloaderTaskStatus.PENDING && status != DownloaderTaskStatus.FAILED) {
                return;
            }
            status = DownloaderTaskStatus.PAUSED;
        }
        listener.onTaskPausedSubloop(this);
        listener.onTaskPausedMainloop(this);
    }

    /** Returns once a run under way has ended, so nothing of it touches the file afterwards. */
    void delete(boolean deleteFile) {
        synchronized (this) {
            status = DownloaderTaskStatus.DELETED;
            if (active) {
                stop();
            }
            while (running) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (deleteFile) {
            new File(getSavePath()).delete();
        }
    }

    private void stop() {
        stopRequested = true;
        resumeRequested = false;
        if (connection != null) {
            connection.disconnect();
        }
    }

    private synchronized HttpURLConnection open(long from) throws IOException {
        if (stopRequested) {
            throw new IOException("stopped");
        }
        connection = (HttpURLConnection) new URL(url).openConnection();
        if (from > 0) {
            connection.setRequestProperty("Range", "bytes=" + from + "-");
        }
        return connection;
    }

    void run() {
        File file = new File(getSavePath());
        long startTime = System.currentTimeMillis();
        long startBytes = 0;
        int code = 0;
        try {
            synchronized (this) {
                if (stopRequested) {
                    throw new IOException("stopped");
                }
                running = true;
                status = DownloaderTaskStatus.STARTED;
            }
            listener.onTaskStartedSubloop(this);
            listener.onTaskStartedMainloop(this);
            file.getParentFile().mkdirs();
            long have = file.length();
            HttpURLConnection conn = open(have);
            code = conn.getResponseCode();
            if (code == 416 && have > 0) {
                conn.disconnect();
                conn = open(have = 0);
                code = conn.getResponseCode();
            }
            if (code / 100 == 2) {
                boolean append = code == 206;
                startBytes = receivedLength = append ? have : 0;
                long length = conn.getContentLengthLong();
                totalLength = length < 0 ? 0 : receivedLength + length;
                listener.onTaskDetectedSubloop(this);
                listener.onTaskDetectedMainloop(this);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buf = new byte[CHUNK];
                    long lastBytes = receivedLength;
                    long lastTime = System.currentTimeMillis();
                    for (int n; !stopRequested && (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        receivedLength += n;
                        long now = System.currentTimeMillis();
                        if (receivedLength - lastBytes >= CHUNK && now - lastTime >= downloader.progressInterval) {
                            lastBytes = receivedLength;
                            lastTime = now;
                            listener.onTaskReceivedSubloop(this);
                            listener.onTaskReceivedMainloop(this);
                        }
                    }
                }
                if (receivedLength < totalLength) {
                    throw new IOException("transfer ended early");
                }
                code = 0;
            }
        } catch (Exception e) {
            code = -1;
        }
        long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
        averageSpeed = (receivedLength - startBytes) * 1000 / elapsed;
        DownloaderTaskStatus end;
        boolean again;
        synchronized (this) {
            active = false;
            running = false;
            connection = null;
            again = resumeRequested;
            resumeRequested = false;
            notifyAll();
            if (status == DownloaderTaskStatus.DELETED) {
                end = DownloaderTaskStatus.DELETED;
            } else if (stopRequested) {
                end = status = DownloaderTaskStatus.PAUSED;
            } else if (code != 0) {
                failCode = code;
                end = status = DownloaderTaskStatus.FAILED;
            } else {
                if (totalLength <= 0) {
                    totalLength = receivedLength;
                }
                end = status = DownloaderTaskStatus.COMPLETE;
            }
        }
        if (end == DownloaderTaskStatus.PAUSED) {
            listener.onTaskPausedSubloop(this);
            listener.onTaskPausedMainloop(this);
            if (again) {
                resume();
            }
        } else if (end == DownloaderTaskStatus.FAILED) {
            listener.onTaskFailedSubloop(this);
            listener.onTaskFailedMainloop(this);
        } else if (end == DownloaderTaskStatus.COMPLETE) {
            listener.onTaskReceivedSubloop(this);
            listener.onTaskReceivedMainloop(this);
            listener.onTaskCompletedSubloop(this);
            listener.onTaskCompletedMainloop(this);
        }
    }
}
