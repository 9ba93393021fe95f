/*
 * Holds the process-wide context and device filter, tears down the app's shared task and storage
 * state, and builds SNMP settings from preferences. terminate cancels and drains every queue in
 * TaskExecutor.sServices and then calls CNMLUtil.terminate(). It then empties the cache
 * directories and finally sets the static preferences and context to null.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.cache.StorageDirs;
import app.cache.task.TaskExecutor;
import app.cache.task.TaskQueue;
import app.device.discovery.DeviceSettings;
import app.log.AppLog;
import app.util.StringUtil;
import net.evdelin.CipherAlgorithm;
import net.evdelin.HashAlgorithm;
import net.evdelin.IpFamily;
import net.evdelin.SnmpSecurityLevel;
import net.evdelin.SnmpVersion;

import java.util.HashMap;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;

public final class AppLifecycle {
    public static Context context;
    public static IpFamily deviceFilter = IpFamily.ALL;

    public static void terminate() {
        AppLog.logClassCall(3, AppLifecycle.class, "terminate", null);
        AppLog.logClassCall(3, TaskExecutor.class, "terminate", null);
        AppLog.logClassCall(3, TaskExecutor.class, "cancelAllOperations", null);
        HashMap<String, TaskQueue> queues = TaskExecutor.sServices;
        if (queues != null) {
            // Request cancellation of every queue first, then wait for each one to finish.
            for (TaskQueue queue : queues.values()) {
                queue.cancelAll();
            }
            for (TaskQueue queue : queues.values()) {
                if (queue != null) {
                    long start = System.currentTimeMillis();
                    TaskExecutor.waitForTermination(queue);
                    long elapsed = System.currentTimeMillis() - start;
                    // The log message is built from the queue's key and the milliseconds its wait
                    // took.
                    StringBuilder builder = StringUtil.newBuilder("\u4e2d\u65ad\u5b8c\u4e86\uff08").append(queue.key)
                            .append("\uff09 - \u6240\u8981\u6642\u9593\uff1a ").append(elapsed).append("\u30df\u30ea\u79d2");
                    AppLog.logClassMessage(2, TaskExecutor.class, "cancelAllOperations", builder.toString());
                }
            }
            // After the map is cleared and sServices is set to null, TaskExecutor holds no queues.
            queues.clear();
        }
        TaskExecutor.sServices = null;
        CNMLUtil.terminate();
        // Runs only if StorageDirs was set up: every cache type is cleared, the stored paths are
        // reset, and sCreated is set to false.
        if (StorageDirs.sCreated) {
            int[] types = StorageDirs.CACHES;
            for (int type : types) {
                StorageDirs.clearFiles(type, true);
            }
            for (int i = 0; i < StorageDirs.mTEMP_DIRS_NUM; i++) {
                StorageDirs.sFilePath[i] = null;
            }
            StorageDirs.sCreated = false;
        }
        PrefsHolder.prefs = null;
        context = null;
    }

    /**
     * Uses SNMP v1 with the SnmpCommunityName preference as the community name. It defaults to
     * "public", including when preferences are null, as after terminate.
     */
    public static DeviceSettings buildSnmpSettings() {
        SharedPreferences prefs = PrefsHolder.prefs;
        String community = prefs != null ? prefs.getString("SnmpCommunityName", "public") : "public";
        return new DeviceSettings(SnmpVersion.SNMP_V1, community, null,
                SnmpSecurityLevel.AUTH_PRIV, HashAlgorithm.SHA_1, null, CipherAlgorithm.AES_128, null);
    }

}
