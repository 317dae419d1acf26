/*
 * Plays the main process: each instance builds WadlRemoteService under Robolectric and binds it.
 * It registers a callback that copies every bundle through a Parcel into received, and sends
 * commands built from key=value words. Tests wait on received with await and its wrappers, which
 * poll in real time while running the service and main loopers, and read the service's SQLite
 * files directly. Static helpers seed state before a harness exists: stored rows through the
 * service's own persister, installed packages, APK copies and network changes. received is guarded
 * by its own lock, because the callback can run on threads other than the test's.
 */
package com.tencent.gamecenter.wadl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.gamecenter.wadl.app.WadlAppInterface;
import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;

import cooperation.wadl.ipc.IWadlService;
import cooperation.wadl.ipc.IWadlServiceCallBack;
import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The main process's side, as the host joins it: binds WadlRemoteService, registers a callback
 * and sends commands through the binder. Every bundle the callback gets crosses a Parcel first,
 * as it would between processes.
 */
public class WadlHarness {

    /** One command the client received: the callback's name and the bundle. */
    public static class Received {
        public final String cmd;
        public final Bundle bundle;

        Received(String cmd, Bundle bundle) {
            this.cmd = cmd;
            this.bundle = bundle;
        }

        /** The reverse command's real name, or the callback name for direct broadcasts. */
        public String name() {
            String name = bundle.getString("WADL.REVERSE_ACTION_CMD_NAME");
            return name != null ? name : cmd;
        }

        /**
         * Null when the bundle has no download_result; awaitEvent checks for that before reading
         * the result. This and queryResult can unparcel WadlResult values because the copy's class
         * loader was set to WadlResult's.
         */
        public WadlResult result() {
            return bundle.getParcelable("download_result");
        }

        public ArrayList<WadlResult> queryResult() {
            return bundle.getParcelableArrayList("query_result");
        }
    }

    public final ServiceController<WadlRemoteService> controller;
    public final IWadlService binder;
    public final List<Received> received = new ArrayList<>();
    /**
     * Called on whichever thread delivers the callback, after the command has been added to
     * received.
     */
    public Listener listener;

    public interface Listener {
        void onReceived(Received r);
    }

    public WadlHarness() throws Exception {
        this("wifi");
    }

    /** Starts the service with the network given as for setNetwork. */
    public WadlHarness(String network) throws Exception {
        // The network is set before the service is created, so the service sees it from its first
        // start.
        setNetwork(network);
        // the plug-in framework creates the process runtime before it starts the plug-in's service
        new WadlAppInterface((BaseApplicationImpl) RuntimeEnvironment.getApplication(), "com.tencent.mobileqq:wadl");
        controller = Robolectric.buildService(WadlRemoteService.class).create().bind();
        // onBind is called directly for the IBinder, and asInterface wraps it as the client-side
        // IWadlService.
        binder = IWadlService.Stub.asInterface(controller.get().onBind(new Intent()));
        binder.registerCallback(new IWadlServiceCallBack.Stub() {
            @Override
            public void onRemoteCommand(String cmd, Bundle bundle) {
                // Writing the bundle to a Parcel and reading it back sends every Parcelable
                // through its writeToParcel and CREATOR, so a field they drop is missing here just
                // as it would be between processes.
                Parcel parcel = Parcel.obtain();
                bundle.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                Bundle copy = Bundle.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                // Without this class loader the copy could not rebuild WadlResult and WadlParams
                // values when a test reads them.
                copy.setClassLoader(WadlResult.class.getClassLoader());
                Received r = new Received(cmd, copy);
                // size() unparcels the copy now, on the delivering thread, instead of lazily when
                // a test first reads it.
                r.bundle.size();
                synchronized (received) {
                    received.add(r);
                }
                if (listener != null) {
                    listener.onReceived(r);
                }
            }
        });
    }

    /** Sends a command the way the main process does: its name and a bundle of key=value words. */
    public void send(String cmd, String... words) throws Exception {
        binder.sendRemoteCommand(cmd, bundle(cmd, Arrays.asList(words)));
    }

    /**
     * Splits each word at its first '=', so a value may itself contain '=', but a word without one
     * throws. params.* words are set by reflection on a WadlParams, created only if at least one
     * is given, and sent as download_wadl_params. appIdLis becomes a string list, actionFrom and
     * errcode become ints, and everything else is a string. Example: params.versionCode=3 sets the
     * int field versionCode to 3.
     */
    public static Bundle bundle(String cmd, List<String> words) throws Exception {
        Bundle bundle = new Bundle();
        WadlParams params = null;
        for (String word : words) {
            int eq = word.indexOf('=');
            String key = word.substring(0, eq);
            String value = word.substring(eq + 1);
            if (key.startsWith("params.")) {
                if (params == null) {
                    params = new WadlParams();
                }
                setField(params, key.substring("params.".length()), value);
            } else if (key.equals("appIdLis")) {
                bundle.putStringArrayList(key, new ArrayList<>(Arrays.asList(value.split(","))));
            } else if (key.equals("actionFrom") || key.equals("errcode")) {
                bundle.putInt(key, Integer.parseInt(value));
            } else {
                bundle.putString(key, value);
            }
        }
        if (params != null) {
            bundle.putParcelable("download_wadl_params", params);
        }
        return bundle;
    }

    /**
     * getField finds public fields only, so a misspelt or non-public name throws
     * NoSuchFieldException. Only int, long and boolean are parsed; any other field type gets the
     * string as it is.
     */
    private static void setField(Object target, String name, String value) throws Exception {
        Field field = target.getClass().getField(name);
        Class<?> type = field.getType();
        if (type == int.class) {
            field.setInt(target, Integer.parseInt(value));
        } else if (type == long.class) {
            field.setLong(target, Long.parseLong(value));
        } else if (type == boolean.class) {
            field.setBoolean(target, Boolean.parseBoolean(value));
        } else {
            field.set(target, value);
        }
    }

    /** Sends doDownloadAction for an app's APK at url, with versionCode 3 and via "shelf". */
    public void download(String appId, int flags, String url) throws Exception {
        send("doDownloadAction", "appId=" + appId, "params.appId=" + appId, "params.apkUrl=" + url,
                "params.packageName=com.example." + appId, "params.appName=App " + appId, "params.versionCode=3",
                "params.via=shelf", "params.flags=" + flags);
    }

    /** The status changes of appId the client received. */
    public List<WadlResult> events(String appId) {
        // Results are kept in arrival order, the same order all() returns.
        List<WadlResult> out = new ArrayList<>();
        for (Received r : all("Wadl_Reverse_onWadlTaskStatusChanged")) {
            if (appId.equals(r.result().wadlParams.appId)) {
                out.add(r.result());
            }
        }
        return out;
    }

    /** The row of appId in WADLTASK.db as {status, downloadSize}, or null. */
    public long[] row(String appId) {
        // Opens the database read-only on each call, so it sees what the service has written at
        // that moment; with no TASKS row for appId it returns null.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("WADLTASK.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select status, downloadSize from TASKS where appId=?", new String[]{appId})) {
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : null;
        }
    }

    /** Leaves a WADLTASK.db row, as an earlier process would have, through the task store itself. */
    public static void storeRow(String appId, String packageName, int status, int flags, String url, String path,
            long createTime) {
        WadlParams params = new WadlParams(appId, packageName);
        params.apkUrl = url;
        params.iconUrl = "http://127.0.0.1/icons/" + appId + ".png";
        params.versionCode = 3;
        params.flags = flags;
        WadlResult row = new WadlResult(params);
        // The taskId joins appId, the versionCode 3 set above and createTime, for example 501-3-
        // followed by the time.
        row.taskId = appId + "-3-" + createTime;
        row.taskStatus = status;
        row.downloadFilePath = path;
        row.createTime = createTime;
        // Saving through the service's persister gives the row the same schema the service reads
        // back when it starts.
        new unnamed.WadlTaskPersister(RuntimeEnvironment.getApplication()).saveTask(row);
    }

    /** Installs a package at versionCode, as the package manager would report it. */
    public static void install(String packageName, int versionCode) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A copy of the test APK of versionCode 5 or 6 (made by the build with aapt) at path. */
    public static File apk(int versionCode, File path) throws Exception {
        // The wadl.test.apk system property names the directory holding game-5.apk and game-6.apk;
        // any file already at path is replaced.
        path.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File(System.getProperty("wadl.test.apk"), "game-" + versionCode + ".apk").toPath(),
                path.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return path;
    }

    /** Changes the connectivity the way Android reports it, and sends the change broadcast. */
    public static void setNetwork(String kind) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any kind other than wifi or mobile leaves info null, which makes setActiveNetworkInfo
        // report no active network.
        NetworkInfo info = null;
        if (kind.equals("wifi")) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                    true, NetworkInfo.State.CONNECTED);
        } else if (kind.equals("mobile")) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                    true, NetworkInfo.State.CONNECTED);
        }
        shadowOf(cm).setActiveNetworkInfo(info);
        // Idling the main looper right after the broadcast runs registered receivers before this
        // method returns.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is due on the service thread (until destroy ends it) and the main thread. */
    public void idle() {
        try {
            // The service thread's looper is reached through WadlRemoteService.getHandler; idling
            // it runs messages already due on that thread.
            shadowOf(WadlRemoteService.getHandler(controller.get()).getLooper()).idle();
        } catch (IllegalStateException quit) {
            // destroy has ended the service thread
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the real threads run for ms and moves the Robolectric clock on by as much. */
    public void sleep(long ms) throws InterruptedException {
        // Works in steps of at most 100 ms: 250 ms runs as 100, 100 and 50, each followed by a
        // clock advance and an idle, so delayed messages due within that span run.
        for (long left = ms; left > 0; left -= 100) {
            long step = Math.min(100, left);
            Thread.sleep(step);
            ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            idle();
        }
    }

    /** Waits (real time, clock still) until a received command matches, and returns it. */
    public Received await(Predicate<Received> match, long timeoutMs) throws InterruptedException {
        // Polls every 20 ms and idles both loopers on each pass. The scan covers every command
        // received since the last clear(), so an earlier match is returned again unless cleared.
        // On timeout the error lists the names received.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (received) {
                for (Received r : received) {
                    if (match.test(r)) {
                        return r;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not received in " + timeoutMs + " ms; got " + names());
    }

    public Received await(String name) throws InterruptedException {
        return await(r -> name.equals(r.name()), 10000);
    }

    /** Waits for a status change of appId with this event. */
    public WadlResult awaitEvent(String appId, int event) throws InterruptedException {
        // Returns the first match in arrival order, with a 15 s limit instead of the 10 s of
        // await(name).
        return await(r -> r.name().equals("Wadl_Reverse_onWadlTaskStatusChanged") && r.result() != null
                && appId.equals(r.result().wadlParams.appId) && r.result().event == event, 15000).result();
    }

    /** Waits for a Wadl_Reverse_Report_Event of operId. */
    public Received awaitReport(String operId) throws InterruptedException {
        return await(r -> r.name().equals("Wadl_Reverse_Report_Event")
                && operId.equals(r.bundle.getString("report_oper_id")), 10000);
    }

    public List<Received> all(String name) {
        List<Received> out = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (name.equals(r.name())) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    public List<String> names() {
        List<String> out = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                out.add(r.name());
            }
        }
        return out;
    }

    /**
     * Called between steps so that later awaits and all() skip replies that were already matched.
     */
    public void clear() {
        synchronized (received) {
            received.clear();
        }
    }
}
