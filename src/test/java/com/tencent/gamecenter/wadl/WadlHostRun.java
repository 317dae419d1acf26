/*
 * Drives the WADL service from a script and prints what the process does in response. run() reads
 * the script and hands each step to the harness. Between steps, watch() checks the notification
 * manager and the started-activity queue. It compares notifications with the last snapshot, which
 * is kept in shown, and prints only what changed. Commands that reach the client come through
 * host.listener into print, which can happen at any point in the run.
 */
package com.tencent.gamecenter.wadl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;


import cooperation.wadl.ipc.WadlResult;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs WadlRemoteService in its host (Robolectric) and does the main process's part.
 * It runs the script named by -Dwadl.script: one step a line, "<command> key=value ...",
 * "sleep <ms>" or "net wifi|mobile|none"; it prints every command the client receives, every
 * notification posted or cancelled and every activity started. Not part of the default test run:
 *   mvn -q test -Dtest=WadlHostRun -Dwadl.script=script.txt
 */
@RunWith(RobolectricTestRunner.class)
public class WadlHostRun {

    /**
     * Maps each notification id to the description printed for it at the last watch(). The next
     * watch() diffs against it to report new, changed and cancelled notifications.
     */
    private final Map<Integer, String> shown = new HashMap<>();

    @Test
    public void run() throws Exception {
        // Without -Dwadl.script the property is null, Paths.get throws NullPointerException, and
        // the run fails before any step.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("wadl.script")));
        WadlHarness host = new WadlHarness();
        host.listener = r -> print(r);
        for (String line : lines) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without an echo or a watch.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The words are copied into an ArrayList because the list from Arrays.asList is
            // fixed-size, so remove(0) on it would throw UnsupportedOperationException.
            List<String> words = new ArrayList<>(Arrays.asList(line.split("\\s+")));
            String cmd = words.remove(0);
            // The sleep is cut into slices of at most 100 ms with a watch after each, so changes
            // print close to when they happen. For example, "sleep 250" runs slices of 100, 100
            // and 50. A value of 0 or below runs no slice.
            if (cmd.equals("sleep")) {
                long ms = Long.parseLong(words.get(0));
                for (long left = ms; left > 0; left -= 100) {
                    host.sleep(Math.min(100, left));
                    watch();
                }
            } else if (cmd.equals("net")) {
                WadlHarness.setNetwork(words.get(0));
            } else {
                // Any other first word is the command name, and the remaining key=value words
                // become its bundle. The host then sleeps 200 ms before the watch that follows.
                host.binder.sendRemoteCommand(cmd, WadlHarness.bundle(cmd, words));
                host.sleep(200);
            }
            watch();
        }
        // A last 500 ms and watch catch output that arrives after the final step.
        host.sleep(500);
        watch();
    }

    /**
     * Builds one block per received command: a "< cmd [name]" line, then one indented line per
     * bundle key. WadlResult values and list items are shown through describe. A list first prints
     * its size, so an empty list prints "0 item(s)" and nothing more. The method is synchronized,
     * so two callbacks never run it at the same time.
     */
    private static synchronized void print(WadlHarness.Received r) {
        StringBuilder out = new StringBuilder("< " + r.cmd);
        String name = r.bundle.getString("WADL.REVERSE_ACTION_CMD_NAME");
        if (name != null) {
            out.append(" ").append(name);
        }
        for (String key : r.bundle.keySet()) {
            Object value = r.bundle.get(key);
            if (value instanceof WadlResult) {
                out.append("\n    ").append(key).append(": ").append(describe((WadlResult) value));
            } else if (value instanceof List) {
                out.append("\n    ").append(key).append(": ").append(((List<?>) value).size()).append(" item(s)");
                for (Object item : (List<?>) value) {
                    out.append("\n      ").append(item instanceof WadlResult ? describe((WadlResult) item) : item);
                }
            } else if (!key.equals("WADL.REVERSE_ACTION_CMD_NAME")) {
                out.append("\n    ").append(key).append("=").append(value);
            }
        }
        System.out.println(out);
    }

    private static String describe(WadlResult result) {
        // A result without wadlParams prints appId=null instead of throwing.
        return "appId=" + (result.wadlParams != null ? result.wadlParams.appId : null) + " status=" + result.taskStatus
                + " event=" + result.event + " progress=" + result.progress + " size=" + result.downloadFileSize + "/"
                + result.fileSize + " path=" + result.downloadFilePath + " errCode=" + result.errCode;
    }

    /** Prints notifications that changed and activities started since the last look. */
    private void watch() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is a fresh snapshot of the active notifications, keyed by id. A second post with
        // the same id replaces the first in the map.
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            now.put(sbn.getId(), describe(context, sbn.getNotification()));
        }
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            // An id that is new, or whose description differs from the last one shown, is printed.
            if (!e.getValue().equals(shown.get(e.getKey()))) {
                System.out.println("* notification " + e.getKey() + " " + e.getValue());
            }
        }
        // Ids shown last time but no longer active are reported as cancelled.
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) {
                System.out.println("* notification " + id + " cancelled");
            }
        }
        shown.clear();
        shown.putAll(now);
        Intent started;
        // getNextStartedActivity consumes the queue, so each started activity is printed exactly
        // once. An intent without extras prints {}.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Bundle extras = started.getExtras();
            System.out.println("* activity " + started.getAction() + " " + started.getData() + " "
                    + (extras != null ? extras.toString() : "{}"));
        }
    }

    private static String describe(Context context, Notification n) {
        // The ticker is always printed, even as null. Title and text are added only if at least
        // one of them is set.
        StringBuilder out = new StringBuilder("ticker=" + n.tickerText);
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (title != null || text != null) {
            out.append(" title=").append(title).append(" text=").append(text);
        }
        if (n.contentView != null) {
            List<String> texts = new ArrayList<>();
            // A custom content view is inflated into a throwaway FrameLayout so that its texts can
            // be read, since they appear nowhere in the extras.
            collect(n.contentView.apply(context, new FrameLayout(context)), texts);
            out.append(" views=").append(texts);
        }
        return out.toString();
    }

    /**
     * Walks the view tree depth-first and adds text in child order. A TextView, including
     * subclasses such as Button, contributes its text and is not descended into.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
