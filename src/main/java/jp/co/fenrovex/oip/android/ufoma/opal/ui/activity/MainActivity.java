/*
 * Sets up and tears down the app's process-wide state from its launcher screen, and routes key
 * presses, new intents and permission results to the current fragment. onCreate runs its full
 * setup only while isAppRunning is false. It resets AppState, creates a notification channel and
 * binds the background service. It then builds an options map and feeds it into the storage
 * directory, print cache and device registry setup, loads the main layout and switches the
 * navigator to the splash screen. A second instance created while the flag is set only shows a
 * dialog whose confirmation kills the process. onDestroy undoes the owning instance's setup,
 * wrapping many steps in their own try blocks so one failure does not skip the rest; onNewIntent
 * passes incoming URIs to ExternalUriHandler or saves logs when the log notification is tapped.
 */
package jp.co.fenrovex.oip.android.ufoma.opal.ui.activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import addon.trace.log.target.TraceTarget;
import app.print.control.ExternalUriHandler;
import app.print.control.BlockKeys;
import app.image.thumb.ThumbnailDecoder;
import app.prefs.PreferenceStore;
import app.service.CndeServiceConnection;
import app.service.NotificationManagerHolder;
import app.service.ServiceConnectionHolder;
import app.runtime.AppState;
import app.runtime.NetworkBinder;
import app.dialog.fragment.MessageDialogFragment;
import app.dialog.base.DialogTag;
import app.device.capability.DisplayHelper;
import app.ui.fragment.FragmentNavigator;
import app.ui.toast.ToastHelper;
import app.webbridge.EventBus;
import document.markers.BaseActivityCallback;
import app.core.AppLifecycle;
import app.core.PrefsHolder;
import app.log.AppLog;
import app.device.discovery.DeviceInfo;
import app.device.discovery.DeviceFinder;
import app.device.discovery.DeviceFactory;
import app.device.discovery.DeviceManager;
import app.device.discovery.DevicePreferences;
import app.device.discovery.DeviceFilter;
import app.device.discovery.KeyListProvider;
import app.file.FileUtils;
import app.image.ImageUtils;
import app.image.cache.ImageCache;
import app.image.cache.TrimThread;
import app.image.callback.BitmapCallback;
import app.image.callback.ThumbnailCallback;
import net.evdelin.IpFamily;
import app.device.types.PrinterTypes;
import app.print.cache.PrintCache;
import app.print.cache.image.PrintImageCreator;
import app.device.detect.CnmlPrinterFactory;
import app.device.detect.PrintSupportChecker;
import app.device.detect.PrinterPropertyNames;
import print.quality.ImageQuality;
import app.mobile.print.lib.core.settings.DefaultOperations;
import app.cache.StorageDirs;
import app.mobile.print.lib.core.storage.option.OperationOptions;
import app.fileaccess.FileAccessCodes;
import app.file.cache.CacheHolder;
import app.mobile.print.lib.core.util.cache.handler.file.FileCacheHandler;
import app.logcat.config.LogcatConfig;
import app.logcat.time.TextChecker;

import com.ntware.mobile.uniFLOWOnline.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;
import jp.co.fenrovex.android.cnml.print.device.CNMLPrinter;
import jp.co.fenrovex.android.cnml.print.device.operation.CNMLPrintOperation;
import jp.co.fenrovex.oip.android.ufoma.cms.service.CNDEService;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.dialog.base.CNDEBundlePercerableUnit;

public class MainActivity extends FragmentActivity implements BaseActivityCallback {
    /**
     * Process-wide guard. The first full onCreate sets it, and only that instance's onDestroy
     * clears it. Because it is static, it outlives a single activity object. A new activity
     * created while it is still true sees an older instance as live.
     */
    public static boolean isAppRunning;
    public EventBus eventBus;
    public WebView webView = null;
    /** True only for the instance that ran the full setup in onCreate. */
    private boolean ownsSharedState = false;

    /**
     * Reads the screen size from the stored application context, not from this activity, so it can
     * be called statically. It returns false before onCreate has stored the context and after
     * onDestroy has cleared it.
     */
    public static boolean isLargeScreen() {
        final Context context = AppState.appContext;

        if (context == null) {
            return false;
        }

        // The mask keeps only the size bits. The framework sizes are small 1, normal 2, large 3
        // and xlarge 4, so both large and xlarge screens give true.
        int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        return (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Gives the current fragment the first chance at Back and Menu key releases. Every other
     * event, and every event while no fragment is current, goes to the framework's normal
     * dispatch.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        AppLog.logMessage(2, this,
                "dispatchKeyEvent",
                "KeyCode:" + event.getKeyCode());

        boolean ret = true;
        final FragmentNavigator fr = FragmentNavigator.instance;
        // With no current fragment, neither key is intercepted, so Back falls through to the
        // default handling.
        if (fr.currentFragment != null) {
            if (event.getAction() == KeyEvent.ACTION_UP
                    && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                // A true result means the fragment has handled Back itself, and the event is
                // reported as consumed without reaching the framework.
                ret = fr.currentFragment.onBackPressed();
                if (ret) {
                    return ret;
                }

                // The fragment declined Back, so the activity finishes. The event still continues
                // to super.dispatchKeyEvent below, because this branch does not return.
                finish();

            } else if (event.getAction() == KeyEvent.ACTION_UP
                    && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                // The release of Menu always counts as consumed here, so the framework never opens
                // its own options menu while a fragment is current.
                fr.currentFragment.onMenuPressed();
                return true;
            }
        }

        ret = super.dispatchKeyEvent(event);
        return ret;
    }

    /**
     * Either refuses to start a second copy of the app, or runs the one-time setup of every shared
     * holder. The steps run in this order: state reset, notification channel, service binding,
     * optional log configuration, options map, storage and device setup, image caches, layout,
     * navigator, launch intent and splash screen.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Passing null instead of the saved bundle keeps the fragment framework from restoring old
        // fragments. Every start therefore begins from the splash screen with freshly built state.
        super.onCreate(null);

        AppLog.logAt(3, this, "onCreate", null);
        // An earlier instance still holds the shared state. Setting it up again would overwrite
        // that state, so this instance only asks the user to end the process.
        if (isAppRunning) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null) {
                final DialogTag tag = DialogTag.KILL_PROCESS_TAG;
                // The tag lookup prevents a second copy of the dialog when this branch runs again
                // while the dialog is already shown.
                if (fragmentManager.findFragmentByTag(tag.name()) == null) {
                    MessageDialogFragment.newInstance(
                            new CNDEKillProcessAlertDialogListener(),
                            R.string.ms_Android_KillProcess,
                            R.string.gl_Android_OK, 0, true).show(fragmentManager,
                            tag.name());
                }
            }
            // Returning here leaves ownsSharedState false. onDestroy of this instance then skips
            // all teardown, so the older owner's state survives.
            return;
        }
        // Both flags are set before any other setup, so a failure part way through still leaves
        // this instance as the owner that onDestroy tears down.
        isAppRunning = true;
        ownsSharedState = true;

        // AppState is reset field by field. Flags left over from an earlier run in the same
        // process start again from these fixed values.
        AppState.appContext = getApplicationContext();
        AppState.attributes = new HashMap<>();
        AppState.locked = true;
        AppLog.logLevel = 10;
        AppState.initialized = false;
        AppState.networkReady = false;
        AppState.debugMode = false;

        AppLog.logMessage(2, MainActivity.this, "onCreate",
                "savedInstanceState:" + savedInstanceState);

        final NotificationManagerHolder nmh =
                NotificationManagerHolder.getInstance();
        final Context applicationContext = getApplicationContext();
        // The channel is created only when the holder has a notification manager. The same channel
        // id is given to the log notification builder further down.
        if (nmh.getNotificationManager() != null) {
            final String channelName = applicationContext.getString(R.string.gl_Android_NotificationChannel);
            final NotificationChannel channel = new NotificationChannel(
                    "jp.co.fenrovex.oip.android.opal.notification", channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            nmh.getNotificationManager().createNotificationChannel(channel);
        }

        // The connection object is kept in ServiceConnectionHolder. That lets onDestroy stop the
        // service's foreground state and unbind with the same object. BIND_AUTO_CREATE starts the
        // service if it is not running.
        final Context serviceContext = AppState.appContext;
        if (serviceContext != null) {
            ServiceConnectionHolder.connection = new CndeServiceConnection();
            serviceContext.bindService(new Intent(serviceContext, CNDEService.class),
                    ServiceConnectionHolder.connection, Context.BIND_AUTO_CREATE);
        }

        // This block runs only when AppState.initialized is true at this point. It loads or
        // creates the log configuration file and then posts the ongoing log notification.
        if (AppState.initialized) {
            final Context logContext = getApplicationContext();
            AppLog.logNamedCall(5, LogcatConfig.class.getName(), "initialize", null);
            if (logContext != null) {
                final String logDirectory = LogcatConfig.logDirectory(logContext);
                if (logDirectory != null) {
                    final String configPath = logDirectory + File.separator + "logConfig.ini";
                    final File configFile = new File(configPath);
                    // An existing file is applied line by line. A file that is a directory or is
                    // unreadable is skipped without any default being written.
                    if (configFile.exists()) {
                        if (configFile.isFile() && configFile.canRead()) {
                            // Apply each line of the existing log configuration file.
                            BufferedReader reader = null;
                            // Any failure while reading is logged and ends the parsing early.
                            // Lines already parsed stay applied, and the reader is still closed in
                            // the finally block.
                            try {
                                reader = new BufferedReader(new FileReader(configFile));
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    LogcatConfig.parseLine(line);
                                }
                            } catch (Throwable t) {
                                AppLog.logThrowable(t);
                            } finally {
                                if (reader != null) {
                                    try {
                                        reader.close();
                                    } catch (IOException e) {
                                        AppLog.logThrowable(e);
                                    }
                                }
                            }
                        }
                    } else {
                        // No file exists yet, so a default is written. It consists of comment
                        // lines followed by four keys: get_log_command with a dump-and-exit logcat
                        // command, filtering_current_process_id=0, an empty filtering_keyword and
                        // app_log_level=0.
                        if (configPath != null) {
                            // Write a default configuration file.
                            final ArrayList<String> lines = new ArrayList<>();
                            lines.add(LogcatConfig.commentLine("**********************************************"));
                            lines.add(LogcatConfig.commentLine("File Name: logConfig.ini"));
                            lines.add(LogcatConfig.commentLine("Function : \u30ed\u30b0\u51fa\u529b\u6a5f\u80fd\u306e\u8a2d\u5b9a\u30d5\u30a3\u30eb."));
                            lines.add(LogcatConfig.commentLine("Note :"));
                            lines.add(LogcatConfig.commentLine("  \u30fb\"[\u8a2d\u5b9a\u9805\u76ee]=[\u8a2d\u5b9a\u5024]\"\u306e\u66f8\u5f0f\u3067\u8a18\u8ff0\u3059\u308b\u3053\u3068."));
                            lines.add(LogcatConfig.commentLine("  \u30fb\u30b3\u30e1\u30f3\u30c8\u306f\";\"\u4ee5\u4e0b\u306b\u66f8\u304f."));
                            lines.add(LogcatConfig.commentLine("  \u30fb\"=\"\u306e\u524d\u5f8c\u53ca\u3073\u884c\u306e\u5148\u982d\u3001\u672b\u5c3e\u306b\u534a\u89d2\u30b9\u30da\u30fc\u30b9\u30fbTab\u4e0d\u53ef."));
                            lines.add(LogcatConfig.commentLine("**********************************************"));
                            lines.add("");
                            lines.add(LogcatConfig.commentLine("[get_log_command]\u30ed\u30b0\u53d6\u5f97\u6642\u306b\u5b9f\u884c\u3059\u308blogcat\u30b3\u30de\u30f3\u30c9\u3092\u6307\u5b9a\u3059\u308b."));
                            lines.add(LogcatConfig.commentLine("\u5fc5\u305a\"-c\"\u307e\u305f\u306f\"-d\"\u306a\u3069\u30b3\u30de\u30f3\u30c9\u5b9f\u884c\u5f8c\u7d42\u4e86\u3059\u308b\u30aa\u30d7\u30b7\u30e7\u30f3\u3092\u6307\u5b9a\u3059\u308b\u3053\u3068."));
                            lines.add("get_log_command" + "=" + "logcat -b main -b events -d -v threadtime *:V");
                            lines.add("");
                            lines.add(LogcatConfig.commentLine("[filtering_current_process_id]\u73fe\u5728\u306e\u81ea\u30d7\u30ed\u30bb\u30b9ID\u306b\u3088\u308b\u30d5\u30a3\u30eb\u30bf\u30ea\u30f3\u30b0\u8a2d\u5b9a."));
                            lines.add(LogcatConfig.commentLine("0:\u73fe\u5728\u306e\u81ea\u30d7\u30ed\u30bb\u30b9ID\u3092\u30d5\u30a3\u30eb\u30bf\u30ea\u30f3\u30b0\u306b\u4f7f\u7528\u3057\u306a\u3044."));
                            lines.add(LogcatConfig.commentLine("1:\u73fe\u5728\u306e\u81ea\u30d7\u30ed\u30bb\u30b9ID\u3092\u542b\u3080\u30ed\u30b0\u306e\u307f\u3092\u53d6\u5f97\u3059\u308b."));
                            lines.add(LogcatConfig.commentLine("\u5f37\u5236\u7d42\u4e86\u6642\u306e\u30ed\u30b0\u3092\u53d6\u5f97\u3057\u305f\u3044\u5834\u5408\u306f\"0\"\u3092\u6307\u5b9a\u3059\u308b\u3053\u3068."));
                            lines.add("filtering_current_process_id=0");
                            lines.add("");
                            lines.add(LogcatConfig.commentLine("[filtering_keyword]\u6307\u5b9a\u3057\u305f\u30ad\u30fc\u30ef\u30fc\u30c9\u3092\u5c11\u306a\u304f\u3068\u30821\u3064\u542b\u3080\u30ed\u30b0\u306e\u307f\u3092\u53d6\u5f97\u3059\u308b."));
                            lines.add(LogcatConfig.commentLine("\u30ad\u30fc\u30ef\u30fc\u30c9\u306f\",\"\u3067\u533a\u5207\u3063\u3066\u8907\u6570\u6307\u5b9a\u53ef\u80fd."));
                            lines.add(LogcatConfig.commentLine("\u4f8b : filtering_keyword=keyword00,keyword01,keyword02,..."));
                            lines.add("filtering_keyword=");
                            lines.add("");
                            lines.add(LogcatConfig.commentLine("[app_log_level]\u6307\u5b9a\u3057\u305f\u30ed\u30b0\u51fa\u529b\u30ec\u30d9\u30eb\u3088\u308a\u4f4e\u3044\u30ec\u30d9\u30eb\u306e\u30a2\u30d7\u30ea\u306e\u30ed\u30b0\u51fa\u529b\u3092\u6291\u5236\u3059\u308b."));
                            lines.add(LogcatConfig.commentLine("0  : DEBUG."));
                            lines.add(LogcatConfig.commentLine("1  : INFO_DETAIL."));
                            lines.add(LogcatConfig.commentLine("2  : INFO."));
                            lines.add(LogcatConfig.commentLine("3  : METHOD."));
                            lines.add(LogcatConfig.commentLine("5  : METHOD_MAJOR."));
                            lines.add(LogcatConfig.commentLine("9  : ERROR."));
                            lines.add(LogcatConfig.commentLine("10 : MUST."));
                            lines.add("app_log_level=0");
                            // The false argument here contrasts with saveLogs, which passes true
                            // when it adds batches to its log file.
                            FileUtils.writeLines(lines, configPath, false);
                        }
                        AppLog.logNamed(2, LogcatConfig.class.getName(), "initialize",
                                "[create default configuration file]:" + configPath);
                    }
                }
            }

            // The PendingIntent relaunches this activity with the click action. onNewIntent
            // recognises that action and calls saveLogs. FLAG_UPDATE_CURRENT replaces the extras
            // of a matching pending intent instead of creating a new one.
            final Intent Intent = new Intent(this, MainActivity.class);
            Intent.setAction("jp.co.fenrovex.android.cnml.common.log.ACTION_CLICK_NOTIFICATION");
            final PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0,
                            Intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Ongoing notification that lets the user save the logs.
            final Notification notification = new Notification();
            notification.when = System.currentTimeMillis();
            notification.audioStreamType = -1;
            final String appName = getString(R.string.gl_AppNameLong);
            CharSequence contentText = appName;
            // Caps the text at 5120 characters. For example, a 6000-character name is cut to its
            // first 5120 characters, and a shorter name passes unchanged.
            if (contentText != null && appName.length() > 5120) {
                contentText = appName.subSequence(0, 5120);
            }
            notification.icon = android.R.drawable.ic_menu_save;
            // Clearing auto-cancel and setting the ongoing flag keeps the notification in place
            // after it is tapped, so logs can be saved more than once.
            notification.flags = (notification.flags & ~Notification.FLAG_AUTO_CANCEL)
                    | Notification.FLAG_ONGOING_EVENT;
            final NotificationManagerHolder logNotificationHolder = NotificationManagerHolder.getInstance();
            if (logNotificationHolder.getNotificationManager() != null) {
                final NotificationManager manager = logNotificationHolder.getNotificationManager();
                // The builder copies each field of the bare Notification built above. Most of
                // those fields are still at their defaults, so only the time, icon, flags, title,
                // text and content intent carry real values.
                final Notification.Builder builder = new Notification.Builder(this,
                        "jp.co.fenrovex.oip.android.opal.notification");
                builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                        .setContent(notification.contentView).setTicker(notification.tickerText, null)
                        .setVibrate(notification.vibrate)
                        .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                        .setOngoing((Notification.FLAG_ONGOING_EVENT & notification.flags) != 0)
                        .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                        .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                        .setDefaults(notification.defaults)
                        .setContentTitle("Save the logs").setContentText(contentText).setContentInfo(null)
                        .setContentIntent(pendingIntent).setDeleteIntent(notification.deleteIntent)
                        .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                        .setLargeIcon((Bitmap) null)
                        .setNumber(0).setProgress(0, 0, false);
                builder.setSubText(null).setUsesChronometer(false).setPriority(0);
                builder.setShowWhen(true);
                builder.setLocalOnly(false).setGroup(null).setGroupSummary(false).setSortKey(null);
                builder.setCategory(null).setColor(0).setVisibility(0).setPublicVersion(null)
                        .setSound(notification.sound, notification.audioAttributes);
                builder.setExtras(null).setRemoteInputHistory((CharSequence[]) null);
                builder.setBadgeIconType(0).setShortcutId(null).setTimeoutAfter(0L).setGroupAlertBehavior(0);
                // The channel id literal is never empty, so this branch always runs. It clears the
                // sound, defaults, lights and vibration that were copied over above.
                if (!TextUtils.isEmpty("jp.co.fenrovex.oip.android.opal.notification")) {
                    builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
                }
                // The notification id 2 is what later notify or cancel calls would need to reach
                // this same notification. onDestroy removes it with cancelAll.
                manager.notify(2, builder.build());
            }
        }

        // The text checker configuration is loaded only when AppState.networkReady is true at this
        // point. onDestroy checks the same flag before clearing the checker's state.
        if (AppState.networkReady) {
            TextChecker.loadConfig(
                    TraceTarget.class,
                    getApplicationContext());
        }

        // The options map is built here and read back inside this method. Keys that are never put
        // into it, such as print_preview_quality or device_factory, read as null, and each reader
        // then falls back to its default.
        final Map<String, Object> options = new HashMap<>();

        // The map is copied, so later changes to the FileAccessCodes table do not reach the
        // options held here.
        options.put("optional_operation_key", new HashMap<>(FileAccessCodes.accessCodes));
        {
            // Directory keys used by the app.
            ArrayList<Integer> dirList = new ArrayList<>();
            // Storage directory keys the app asks to create. The order is kept, and further keys
            // from PrinterTypes.types are appended after these.
            dirList.add(4);
            dirList.add(5);
            dirList.add(7);
            dirList.add(8);
            dirList.add(9);
            dirList.add(0);
            dirList.add(1);
            dirList.add(2);
            dirList.add(3);
            dirList.add(6);
            dirList.add(10);

            options.put("use_dirs_key_list", dirList);
        }
        // An empty prefix makes the alphanumeric filter below produce an empty root path, so the
        // temporary directories sit directly under their base paths.
        options.put("temporary_filepath_prefix", "");
        options.put("optional_device_preference_key", new ArrayList<String>());

        final Context context = getApplicationContext();
        final String nativeVerText = CNMLUtil.getNativeInfo();
        AppLog.logClassMessage(0, PrinterTypes.class, "initialize",
                "initialize Android OpalLib : Version 1.11.0, Revision 002, " + nativeVerText);
        boolean isLandscape = false;

        // Everything inside this block needs an application context. Without one, the storage,
        // print and device holders are left as they are.
        if (context != null) {
            final Object optionalOperations = options.get("optional_operation_key");
            // Starts from a copy of DefaultOperations and overlays only String to Integer entries
            // from the options. Other entries are ignored. An option key that matches a default
            // replaces that default's value.
            final HashMap<String, Integer> operations = new HashMap<>(DefaultOperations.operations);
            if (optionalOperations instanceof Map) {
                final Map<?, ?> optionalMap = (Map<?, ?>) optionalOperations;
                final Set<?> keys = optionalMap.keySet();
                if (keys != null) {
                    for (Object key : keys) {
                        if (key instanceof String) {
                            final Object value = optionalMap.get(key);
                            if (value instanceof Integer) {
                                operations.put((String) key, (Integer) value);
                            }
                        }
                    }
                }
            }
            AppLog.logClassCall(3, AppLifecycle.class, "initialize", null);
            AppLifecycle.context = context;
            // The preferences are opened only once per process. Later creations reuse the stored
            // SharedPreferences object.
            if (PrefsHolder.prefs == null) {
                PrefsHolder.prefs = context.getSharedPreferences("CNMLManager", Context.MODE_PRIVATE);
            }
            OperationOptions.reset();
            OperationOptions.reset();
            // A new copy is stored, so the local operations map and OperationOptions never share
            // one instance.
            OperationOptions.operations = new HashMap<>(operations);

            // Keep only alphanumeric characters of the temporary path prefix.
            final Object prefixOption = options.get("temporary_filepath_prefix");
            // The fallback "/oip" is used only when the option is missing or not a String. Here
            // the option is an empty String, so the empty prefix is used.
            final String prefix = prefixOption instanceof String ? (String) prefixOption : "/oip";
            final String pathPrefix;
            if (prefix != null) {
                final StringBuilder builder = new StringBuilder();
                final int length = prefix.length();
                // Each character is checked on its own, and only letters and digits are kept. For
                // example, "/oip" keeps "oip" and becomes File.separator + "oip". A prefix with no
                // letters or digits gives an empty root path.
                for (int index = 0; index < length; index++) {
                    final String character = prefix.substring(index, index + 1);
                    if (ImageUtils.matchesCharSet(character, "a-zA-Z0-9")) {
                        builder.append(character);
                    }
                }
                pathPrefix = builder.length() > 0 ? File.separator + builder.toString() : "";
            } else {
                pathPrefix = "/oip";
            }
            // Every temporary directory path built below starts with this root. It has to be set
            // before the path loop runs.
            StorageDirs.sRootDirPath = pathPrefix;

            final Object dirOption = options.get("use_dirs_key_list");
            final ArrayList<Integer> useDirKeys = new ArrayList<>();
            // Only Integer items are taken from the option, so stray values cannot reach the range
            // check further down.
            if (dirOption instanceof List) {
                for (Object item : (List<?>) dirOption) {
                    if (item instanceof Integer) {
                        useDirKeys.add((Integer) item);
                    }
                }
            }
            // Appends any printer type key the option list lacked, without duplicates. contains on
            // the boxed Integer compares values, so equal keys from both lists are counted once.
            for (Integer key : PrinterTypes.types) {
                if (!useDirKeys.contains(key)) {
                    useDirKeys.add(key);
                }
            }
            final String[] dirNames = StorageDirs.TEMP_DIRS;
            final String[] dirPaths = StorageDirs.sFilePath;
            final int dirCount = StorageDirs.mTEMP_DIRS_NUM;
            boolean dirsReady;
            // Directories are built only once per process, and only when at least one key is
            // requested. Otherwise dirsReady is true straight away and the native data path is
            // still set.
            if (!StorageDirs.sCreated && useDirKeys.size() != 0) {
                final String basePath = StorageDirs.getExternalCacheDirPath(context);
                dirsReady = false;
                // A null external cache base leaves dirsReady false. The native data path is then
                // not set, and sCreated stays false, so a later creation tries again.
                if (basePath != null) {
                    // All slots are cleared first, so no path from an earlier run survives if
                    // building a slot fails part way through.
                    for (int index = 0; index < dirCount; index++) {
                        dirPaths[index] = null;
                    }
                    final String prefixPath = StorageDirs.sRootDirPath;
                    for (int index = 0; index < dirCount; index++) {
                        final StringBuilder builder = new StringBuilder();
                        // Slots 0 and 1 are the private files directory plus the root prefix,
                        // without a subdirectory name. The canonical path is preferred, and the
                        // plain path is used when canonicalisation throws.
                        if (index == 0 || index == 1) {
                            String canonicalPath;
                            try {
                                canonicalPath = context.getFilesDir().getCanonicalPath();
                            } catch (IOException e) {
                                canonicalPath = context.getFilesDir().getPath();
                            }
                            builder.append(canonicalPath);
                            builder.append(prefixPath);
                        } else if (index == 2 || index == 3) {
                            String canonicalPath;
                            try {
                                canonicalPath = context.getFilesDir().getCanonicalPath();
                            } catch (IOException e) {
                                canonicalPath = context.getFilesDir().getPath();
                            }
                            builder.append(canonicalPath);
                            builder.append(prefixPath);
                            builder.append(dirNames[index]);
                        } else if (index == 11 || index == 12) {
                            String path;
                            try {
                                path = Environment.getExternalStorageDirectory().getPath();
                            } catch (Throwable t) {
                                AppLog.logThrowable(t);
                                path = null;
                            }
                            builder.append(path);
                            builder.append(dirNames[index]);
                        } else {
                            builder.append(basePath);
                            builder.append(prefixPath);
                            builder.append(dirNames[index]);
                        }
                        dirPaths[index] = builder.toString();
                    }
                    // Cache directories are emptied before the directories are made, so a new
                    // process does not start with files left by an earlier one.
                    for (int dirKey : StorageDirs.CACHES) {
                        StorageDirs.clearFiles(dirKey, true);
                    }
                    for (Integer key : useDirKeys) {
                        final int dirKey = key;
                        // Keys outside 0 to dirCount-1 are skipped. A list key with no matching
                        // slot therefore cannot index past the path array.
                        if (dirKey >= 0 && dirKey < dirCount) {
                            final boolean success = StorageDirs.ensureDirectory(dirPaths[dirKey]);
                            AppLog.logClassMessage(2, StorageDirs.class, "initialize",
                                    "mkdir " + dirPaths[dirKey] + ", success = " + success);
                        }
                    }
                    // Setting sCreated means the whole block is skipped on a later creation in the
                    // same process, until something resets the flag.
                    StorageDirs.sCreated = true;
                    dirsReady = true;
                }
            } else {
                dirsReady = true;
            }
            if (dirsReady) {
                CNMLUtil.setDataPathToNative();
            }

            // With no quality option, ImageQuality.STANDARD supplies the scale. The value is
            // stored only if it differs from the current factor and lies in the range above 0 and
            // up to 1.
            final Object qualityOption = options.get("print_preview_quality");
            final float quality = (qualityOption instanceof ImageQuality
                    ? (ImageQuality) qualityOption : ImageQuality.STANDARD).scale;
            if (PrintCache.scaleFactor != quality) {
                final double qualityValue = quality;
                // For example, a scale of 0.5 is accepted, while 0 or 1.5 leave the current factor
                // untouched.
                if (0.0 < qualityValue && 1.0 >= qualityValue) {
                    PrintCache.scaleFactor = quality;
                }
            }
            // Anything other than a Boolean option, including a missing key, turns the
            // skip-preview setting off.
            final Object skipOption = options.get("use_skip_print_progress_preview");
            CNMLPrintOperation.setUseSkipusePrintProgressPreview(skipOption instanceof Boolean
                    ? ((Boolean) skipOption).booleanValue() : false);
            // This is a separate PrefsHolder from the one in app.core, with its own preference
            // file. onDestroy clears this one but not the app.core one.
            if (app.device.detect.PrefsHolder.prefs == null) {
                app.device.detect.PrefsHolder.prefs = context.getSharedPreferences(
                        "CNMLDeviceAdditionalUpdate", Context.MODE_PRIVATE);
            }
            // Without a DeviceFactory option, CnmlPrinterFactory builds the devices restored from
            // preferences and those found by DeviceFinder.
            final Object factoryOption = options.get("device_factory");
            final DeviceFactory deviceFactory;
            if (factoryOption instanceof DeviceFactory) {
                deviceFactory = (DeviceFactory) factoryOption;
            } else {
                deviceFactory = new CnmlPrinterFactory();
            }
            final Object updateOption = options.get("device_update_key");
            final KeyListProvider updateHandler = updateOption instanceof KeyListProvider
                    ? (KeyListProvider) updateOption : new PrinterPropertyNames();
            final Object preferenceKeyOption = options.get("optional_device_preference_key");
            final ArrayList<String> optionalPreferenceKeys = new ArrayList<>();
            if (preferenceKeyOption instanceof List) {
                for (Object item : (List<?>) preferenceKeyOption) {
                    if (item instanceof String) {
                        optionalPreferenceKeys.add((String) item);
                    }
                }
            }
            // The same device_factory key is read again, here as a DeviceFilter. Each role keeps
            // its own default when the option does not implement that interface.
            final Object propertyFactoryOption = options.get("device_factory");
            final DeviceFilter propertyFactory = propertyFactoryOption instanceof DeviceFilter
                    ? (DeviceFilter) propertyFactoryOption : new PrintSupportChecker();
            // The device registry is built only when no manager exists. A manager kept from before
            // keeps its device list and default device untouched.
            if (DeviceManager.instance == null) {
                final List<String> preferenceKeys = DevicePreferences.activeKeys;
                // The shared key list is replaced under its own lock, so other code reading it
                // under the same lock never sees it half filled. Optional keys are appended after
                // the built-in ones.
                synchronized (preferenceKeys) {
                    preferenceKeys.clear();
                    preferenceKeys.addAll(DevicePreferences.deviceInfoKeys);
                    if (optionalPreferenceKeys.size() > 0) {
                        preferenceKeys.addAll(optionalPreferenceKeys);
                    }
                }
                if (DevicePreferences.prefs == null) {
                    DevicePreferences.prefs = context.getSharedPreferences("CNMLDevice", Context.MODE_PRIVATE);
                }
                DeviceManager.instance = new DeviceManager();
                if (deviceFactory != null) {
                    // Restore the registered devices saved in the preferences.
                    final ArrayList<HashMap<String, String>> savedDevices = new ArrayList<>();
                    final SharedPreferences devicePreferences = DevicePreferences.prefs;
                    if (devicePreferences != null) {
                        // Saved devices sit under numbered keys formed from "RegisteredDevices"
                        // plus the formatted index. The scan stops at the first index without an
                        // Address entry, so a gap ends the list.
                        int index = 0;
                        while (true) {
                            final String key = "RegisteredDevices" + DevicePreferences.indexFormat.format(index);
                            if (!devicePreferences.contains(key + "Address")) {
                                break;
                            }
                            savedDevices.add(DevicePreferences.loadDevices(key));
                            index++;
                        }
                    }
                    if (savedDevices.size() > 0) {
                        for (HashMap<String, String> deviceData : savedDevices) {
                            if (deviceData != null) {
                                final DeviceInfo device = deviceFactory.createDevice(deviceData);
                                final List<DeviceInfo> devices = DeviceManager.devices;
                                // Devices equal to one already listed are skipped, so duplicates
                                // in preferences collapse into one entry.
                                if (!devices.contains(device)) {
                                    devices.add(device);
                                }
                            }
                        }
                    }
                    final List<DeviceInfo> devices = DeviceManager.devices;
                    // A count mismatch, for example three saved entries of which two are equal,
                    // leaves two devices. The list is then saved again, so the stored numbering
                    // matches the in-memory list.
                    if (devices.size() != savedDevices.size()) {
                        DevicePreferences.saveDeviceList("RegisteredDevices", devices);
                    }
                    final SharedPreferences indexPreferences = DevicePreferences.prefs;
                    final int defaultIndex;
                    if (indexPreferences == null || !indexPreferences.contains("DefaultDeviceIndex")) {
                        defaultIndex = -1;
                    } else {
                        defaultIndex = indexPreferences.getInt("DefaultDeviceIndex", -1);
                    }
                    // A stored index is used only when it points into the list. For example, index
                    // 1 with two devices selects the second one, while -1 or 2 fall through to the
                    // stored DefaultDevice entry.
                    if (-1 < defaultIndex && defaultIndex < devices.size()) {
                        DeviceManager.defaultDevice = devices.get(defaultIndex);
                    } else {
                        final HashMap<String, String> defaultDeviceData = DevicePreferences.loadDevices("DefaultDevice");
                        if (defaultDeviceData != null) {
                            // The stored DefaultDevice entry is cleared after reading, so it is
                            // loaded at most once. It is then registered through
                            // DeviceManager.registerDefaultDevice.
                            DevicePreferences.saveDevices("DefaultDevice", null);
                        }
                        if (defaultDeviceData != null) {
                            DeviceManager.registerDefaultDevice(deviceFactory.createDevice(defaultDeviceData));
                        } else {
                            // With neither a valid index nor a stored default device, -1 is saved,
                            // meaning no default device.
                            DevicePreferences.saveDefaultDeviceIndex(-1);
                        }
                    }
                }
            }
            // Runs on every full creation, even when the device manager was kept from before. The
            // finder only gets its factory, key provider and filter here; a search starts when a
            // caller asks for one (DeviceFinder.startSearch).
            DeviceFinder.INSTANCE.factory = deviceFactory;
            DeviceFinder.INSTANCE.listener = updateHandler;
            DeviceFinder.INSTANCE.filter = propertyFactory;
        }

        // Device discovery and connections are restricted to the IPv4 family for the rest of the
        // process.
        AppLifecycle.deviceFilter = IpFamily.IPV4;

        // The file cache handler is registered only when no holder exists. onDestroy clears both
        // fields, so the next full creation builds them again.
        if (CacheHolder.instance == null) {
            CacheHolder.instance = new CacheHolder();
            CacheHolder.cache = new HashMap<>();
            final FileCacheHandler fileHandler = new FileCacheHandler();
            CacheHolder.cache.put("file", fileHandler);
        }

        // Clears any blocks left from an earlier run, so onNewIntent does not treat a new request
        // as arriving while another is being processed.
        BlockKeys.activeBlocks.clear();

        // Builds the image cache with a ThumbnailDecoder and prepares its caches. onDestroy later
        // trims this cache from a background thread.
        ImageCache.initInstance(new ThumbnailDecoder()).initCaches();

        // The theme is set on both contexts before the layout is inflated, so views inflated
        // through either context get AppTheme.
        getApplicationContext().setTheme(R.style.AppTheme);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.main_container);

        AppLog.logNamedCall(3, FragmentNavigator.class.getName(), "initialize", null);
        // The navigator is a shared instance. Resetting its fields and holding this activity only
        // weakly stops it from keeping a destroyed activity alive.
        final FragmentNavigator nvg = FragmentNavigator.instance;
        nvg.currentFragment = null;
        nvg.currentType = FragmentNavigator.ScreenType.DUMMY_VIEW;
        nvg.activityRef = new WeakReference<>(this);

        // On large screens the divider and the second container are hidden, and both views must
        // exist before either is changed. Smaller screens get the portrait lock in the else
        // branch.
        if (isLargeScreen()) {
            final LinearLayout layout = findViewById(R.id.pane_divider);
            final FrameLayout fragmentContainer = findViewById(
                    R.id.second_fragment_container);
            if (layout != null && fragmentContainer != null) {
                layout.setVisibility(View.GONE);
                fragmentContainer.setVisibility(View.GONE);
            }
        } else {
            final Context appContext = AppState.appContext;
            final Resources res =
                    appContext != null ? appContext.getResources() : null;
            final Configuration cfg =
                    res != null ? res.getConfiguration() : null;
            // The orientation is read before the portrait lock is requested. If the activity was
            // opened in landscape, true is recorded in AppState.migrated.
            isLandscape = cfg != null && cfg.orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        AppState.migrated = isLandscape;

        // The stored app version is replaced only when it differs from the current version code.
        final PreferenceStore prf = new PreferenceStore();
        final String appVesion = prf.getPreference("appversion");
        if (!AppState.getVersionCode().equals(appVesion)) {
            prf.getPreference("appversion");
            prf.setPreference("appversion", AppState.getVersionCode());
        }

        final Intent willLaunchIntent = getIntent();
        // A launch from the recents list repeats the original intent. Its URI extras are therefore
        // ignored, and the handler is reset instead.
        boolean launchedFromHistory =
                (willLaunchIntent != null)
                        && ((willLaunchIntent.getFlags()
                        & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                        != 0);

        if (willLaunchIntent != null
                && !launchedFromHistory) {
            // The handler sees the whole intent first. Then at most one of the two URI extras is
            // parsed, and the first key checked wins when both are present.
            ExternalUriHandler.getInstance().handleIntent(willLaunchIntent);

            final String uri;
            if (willLaunchIntent.hasExtra("CanonMPrint")) {
                uri = ExternalUriHandler.getInstance().getIntentExtra(
                        willLaunchIntent, "CanonMPrint");
                // Source type 2 is set even when the extra's value is null, in which case nothing
                // is parsed.
                ExternalUriHandler.getInstance().sourceType = 2;

                if (uri != null) {
                    ExternalUriHandler.getInstance().parseMprintUri(uri);
                }
            } else if (willLaunchIntent.hasExtra("CanonPBusiness")) {
                uri = ExternalUriHandler.getInstance().getIntentExtra(
                        willLaunchIntent, "CanonPBusiness");
                // Source type 3 marks the second extra. Its URI goes through parsePbUri rather
                // than parseMprintUri.
                ExternalUriHandler.getInstance().sourceType = 3;

                if (uri != null) {
                    ExternalUriHandler.getInstance().parsePbUri(uri);
                }
            }
        } else {

            // Launches without a usable intent, including those from history, clear the version
            // text and any URI left in the handler.
            AppState.versionText = null;

            ExternalUriHandler.getInstance().reset();

        }

        // The splash screen is always shown last, after the handler has taken in any launch URI.
        nvg.switchFragment(FragmentNavigator.ScreenType.HOM003_SPLASH, null, null);

    }


    /**
     * Tears down the shared state, but only when this instance owns it. Most later steps run in
     * their own try block and only log failures, so one broken holder does not stop the rest of
     * the cleanup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logAt(3, this, "onDestroy", null);

        // An instance that only showed the kill-process dialog set up nothing shared, so it has
        // nothing to tear down.
        if (!ownsSharedState) {
            return;
        }

        // Clearing the flag first lets a new activity created after this point run the full setup
        // again.
        isAppRunning = false;

        ToastHelper.cancelToast();

        // This cancels every notification of the app, including the log notification, and drops
        // both the manager reference and the holder instance. The next getInstance call then
        // builds them afresh.
        final NotificationManagerHolder nmh =
                NotificationManagerHolder.getInstance();
        if (nmh.getNotificationManager() != null) {
            nmh.getNotificationManager().cancelAll();
        }
        nmh.notificationManager = null;
        NotificationManagerHolder.instance = null;

        final Context context = AppState.appContext;
        if (context != null) {
            final CndeServiceConnection connection = ServiceConnectionHolder.connection;

            // The service leaves the foreground state before it is unbound, since unbinding could
            // let it stop while still posting a foreground notification.
            final Service service =
                    connection == null ? null : connection.service;
            if (service != null) {
                service.stopForeground(true);
            }

            // unbindService needs the same connection object given to bindService. Clearing the
            // holder afterwards keeps a later onDestroy from unbinding twice.
            final CndeServiceConnection boundConnection = ServiceConnectionHolder.connection;
            if (boundConnection != null) {
                context.unbindService(boundConnection);
                ServiceConnectionHolder.connection = null;
            }
        }

        ExternalUriHandler.getInstance().reset();

        BlockKeys.activeBlocks.clear();

        // The trim runs on a new TrimThread with level 99 only while an image cache exists, so the
        // main thread does not wait for the cache to shrink.
        if (ImageCache.instance != null) {
            new TrimThread(99).start();
        }

        // Clearing the context makes isLargeScreen return false and makes onNewIntent return early
        // from now on.
        AppState.appContext = null;
        AppState.attributes = null;

        // Each listener is cleared in its own try block, so an error on one holder does not skip
        // the others.
        try {
            BitmapCallback.DEFAULT.listener = null;
        } catch (Throwable e) {
            AppLog.logThrowable(e);
        }

        try {
            ThumbnailCallback.DEFAULT.listener = null;
        } catch (Throwable e) {
            AppLog.logThrowable(e);
        }

        try {
            PrintImageCreator.instance.listener = null;
        } catch (Throwable e) {
            AppLog.logThrowable(e);
        }

        // The holder and its map are cleared together. onCreate's null check can then register a
        // fresh file handler next time.
        CacheHolder.instance = null;
        final Map<String, Object> handlers = CacheHolder.cache;
        if (handlers != null) {
            handlers.clear();
            CacheHolder.cache = null;
        }

        // This mirrors the networkReady check in onCreate. The error list file is deleted only
        // when terminateRemoveResultFile is set, and its path is always forgotten.
        if (AppState.networkReady) {
            TextChecker.localizeKeyPatterns.clear();
            if (TextChecker.terminateRemoveResultFile) {
                if (TextChecker.errorListPath != null) {
                    final File file = new File(TextChecker.errorListPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    TextChecker.errorListPath = null;
                }
            } else {
                TextChecker.errorListPath = null;
            }
        }

        // Dropping the fragment and activity references keeps the shared navigator from holding
        // this destroyed screen.
        final FragmentNavigator navigator = FragmentNavigator.instance;
        navigator.currentFragment = null;
        navigator.topFragment = null;
        navigator.activityRef = null;

        // The process goes back to the system default network, undoing any binding NetworkBinder
        // made while the app ran.
        NetworkBinder.instance.bindSystemDefaultNetwork();

        try {
            CNMLPrinter.terminate();
        } catch (Throwable e) {
            AppLog.logThrowable(e);
        }

        // The device search is stopped before the registry below is cleared, so no search result
        // is added to a list that is being emptied.
        try {
            DeviceFinder.stopSearch();
        } catch (Throwable e) {
            AppLog.logThrowable(e);
        }
        // The preferences and active keys are cleared only when a manager existed. The device list
        // and default device are cleared in every case, so the next onCreate restores them from
        // preferences.
        try {
            if (DeviceManager.instance != null) {
                DeviceManager.instance = null;
                DevicePreferences.prefs = null;
                final List<String> preferenceKeys = DevicePreferences.activeKeys;
                synchronized (preferenceKeys) {
                    preferenceKeys.clear();
                }
            }
            DeviceManager.devices.clear();
            DeviceManager.defaultDevice = null;
        } catch (Throwable e) {
            AppLog.logThrowable(e);
        }
        try {
            app.device.detect.PrefsHolder.prefs = null;
        } catch (final Throwable t) {
            AppLog.logThrowable(t);
        }
        try {
            // Runs last, after the other holders that depend on the application lifecycle state
            // have been released.
            AppLifecycle.terminate();
        } catch (Throwable e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Warns with a long toast each time the activity enters multi-window mode. Leaving that mode
     * shows nothing.
     */
    @Override
    public void onMultiWindowModeChanged(final boolean isInMultiWindowMode) {

        super.onMultiWindowModeChanged(isInMultiWindowMode);

        AppLog.logMessage(2, this, "onMultiWindowModeChanged",
                "isInMultiWindowMode:" + isInMultiWindowMode);

        if (isInMultiWindowMode) {
            ToastHelper.showToastAtBottom(
                    getString(R.string.ms_Android_MultiWindowNotSupport),
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * This overload is the one the framework calls on API level 26 and later. It shows the same
     * toast when multi-window mode starts.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onMultiWindowModeChanged(
            final boolean isInMultiWindowMode, final Configuration newConfig) {
        AppLog.logMessage(
                2, this, "onMultiWindowModeChanged",
                "isInMultiWindowMode:" + isInMultiWindowMode);

        if (isInMultiWindowMode) {
            ToastHelper.showToastAtBottom(
                    getString(R.string.ms_Android_MultiWindowNotSupport),
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * Handles intents delivered to the running activity. A tap on the log notification saves logs,
     * a plain main launch is ignored, and other intents with an action are taken as incoming URIs.
     * Action-less intents carrying one of the two URI extras are parsed as at launch.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        // This is the splash screen by default. It changes only when a request arrives while
        // blocks are active, in which case the navigator stays on its current screen.
        FragmentNavigator.ScreenType currentType = FragmentNavigator.ScreenType.HOM003_SPLASH;

        super.onNewIntent(intent);
        AppLog.logAt(3, this,
                "onNewIntent", "Intent = " + intent);

        // With no application context, either setup never ran or onDestroy has already run, so
        // there is no shared state to act on.
        if (AppState.appContext == null) {
            return;
        }

        // Sampled before the intent is handled. When blocks are active, a new URI request is
        // refused with a toast instead of replacing the one in progress.
        final boolean copyFlag = BlockKeys.hasBlocks();

        setIntent(intent);

        // Intents with an action are handled here only when not relaunched from history. Replayed
        // history intents, and intents without an action, take the else branch.
        final String action = intent.getAction();
        if (action != null
                && ((intent.getFlags()
                & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                == 0)) {
            AppLog.logAt(2, this,
                    "onNewIntent",
                    "action != null");

            String msg = null;
            if ("jp.co.fenrovex.android.cnml.common.log.ACTION_CLICK_NOTIFICATION".equals(action)) {
                // The notification is posted only under AppState.initialized, so without that flag
                // the tap does nothing.
                if (!AppState.initialized) {
                    return;
                }

                AppLog.logAt(2, this,
                        "onNewIntent",
                        "action save logs");
                saveLogs();
                msg = "Save the logs.";
            } else if (Intent.ACTION_MAIN.equals(action)) {
                return;
            } else {
                AppLog.logAt(2, this,
                        "onNewIntent",
                        "background intent");
                // When no blocks are active, the handler's state is replaced by the new intent.
                // The previous source type is kept so it can be put back if the intent is refused.
                if (!copyFlag) {
                    final int beforeSourceType = ExternalUriHandler.getInstance().sourceType;
                    ExternalUriHandler.getInstance().reset();
                    ExternalUriHandler.getInstance().handleIntent(intent);

                    // A URI that points into this app's own package is refused. The earlier source
                    // type is restored and a toast is shown, while the handler state reset above
                    // is not restored.
                    if (ExternalUriHandler.getInstance().isOwnPackageUri(AppState.appContext,
                            AppState.grantedUris)) {
                        ExternalUriHandler.getInstance().sourceType = beforeSourceType;
                        ToastHelper.showToastAtTop(
                                getString(R.string.ms_Android_AppCooperation_CouldNotAccept));
                        return;
                    }

                    // The image cache is trimmed before the new request is shown, and a cache is
                    // created first if onDestroy or an earlier trim left none.
                    if (ImageCache.instance == null) {
                        ImageCache.instance = new ThumbnailDecoder();
                    }
                    ImageCache.instance.trim(true);

                    FragmentNavigator.instance.switchFragment(currentType, null, null);
                    return;
                } else {
                    msg = getString(R.string.ms_Android_AppCooperation_BeingProcessed);
                }
            }

            // This toast shows either the log-saved text or the being-processed text. The branches
            // that return earlier show their own toast or none.
            ToastHelper.showToastAtTop(msg);
        } else {
            AppLog.logAt(2, this,
                    "onNewIntent",
                    "action == null or " + "履歴から起動");

            final boolean
                    hasMPrint = intent.hasExtra("CanonMPrint");

            final boolean
                    hasPBusiness = intent.hasExtra("CanonPBusiness");

            // An intent with neither URI extra, or one replayed from history, is ignored here.
            if (!(hasMPrint || hasPBusiness)
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                return;
            }

            AppLog.logAt(2, this,
                    "onNewIntent",
                    "RunCanonMPrint== true");
            try {
                // Without active blocks, this mirrors the launch path in onCreate: the first
                // matching extra sets source type 2 or 3 and is parsed when its value is not null.
                if (!copyFlag) {
                    final String uri;
                    if (intent.hasExtra("CanonMPrint")) {
                        uri = ExternalUriHandler.getInstance().getIntentExtra(
                                intent, "CanonMPrint");
                        ExternalUriHandler.getInstance().sourceType = 2;
                        if (uri != null) {
                            ExternalUriHandler.getInstance().parseMprintUri(uri);
                        }
                    } else if (intent.hasExtra("CanonPBusiness")) {
                        uri = ExternalUriHandler.getInstance().getIntentExtra(
                                intent, "CanonPBusiness");
                        ExternalUriHandler.getInstance().sourceType = 3;
                        if (uri != null) {
                            ExternalUriHandler.getInstance().parsePbUri(uri);
                        }
                    }

                    if (ImageCache.instance == null) {
                        ImageCache.instance = new ThumbnailDecoder();
                    }
                    ImageCache.instance.trim(true);
                } else {
                    // With blocks active, the navigator stays on its current screen and the new
                    // request is refused with a toast.
                    currentType = FragmentNavigator.instance.currentType;
                    ToastHelper.showToastAtTop(AppState.appContext
                            .getResources()
                            .getString(R.string.ms_Android_AppCooperation_BeingProcessed));
                }
                // Any exception from parsing or navigation is logged here. It never reaches the
                // framework.
                FragmentNavigator.instance.navigateTo(currentType);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Writes the device information and the filtered logcat output to a new file in the log directory.
     */
    private void saveLogs() {
        // Does nothing until a logcat command has been configured, which happens when the log
        // configuration file is parsed.
        AppLog.logNamedCall(5, LogcatConfig.class.getName(), "saveLogs", null);
        if (LogcatConfig.command == null) {
            return;
        }
        final String logDirectory = LogcatConfig.logDirectory(this);
        final String logFilePath;
        if (logDirectory != null) {
            // The file name is the time as a 17-digit year-to-millisecond stamp followed by
            // "log.txt", so each save creates a new file in the log directory.
            final long currentTimeMillis = System.currentTimeMillis();
            final String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US)
                    .format(Long.valueOf(currentTimeMillis));
            logFilePath = logDirectory + File.separator + timestamp + "log.txt";
        } else {
            logFilePath = null;
        }
        if (logFilePath == null) {
            return;
        }
        // The device details go to the app log at level 0, not into the file. They reach the file
        // only if the logcat command captures the app's own log output.
        try {
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "*** AndroidDeviceInfo start ***");
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "BUILD_VERSION:" + DisplayHelper.versionString);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "BOARD:" + Build.BOARD);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "BOOTLOADER:" + Build.BOOTLOADER);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "BRAND:" + Build.BRAND);
            for (String abi : Build.SUPPORTED_ABIS) {
                AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                        "SUPPORTED_ABIS:" + abi);
            }
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "DEVICE:" + Build.DEVICE);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "DISPLAY:" + Build.DISPLAY);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "FINGERPRINT:" + Build.FINGERPRINT);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "HARDWARE:" + Build.HARDWARE);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "HOST:" + Build.HOST);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "ID:" + Build.ID);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "MANUFACTURER:" + Build.MANUFACTURER);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "MODEL:" + Build.MODEL);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "PRODUCT:" + Build.PRODUCT);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "getRadioVersion():" + Build.getRadioVersion());
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "TAGS:" + Build.TAGS);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "TIME:" + Build.TIME);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "TYPE:" + Build.TYPE);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "UNKNOWN:unknown");
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "USER:" + Build.USER);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "VERSION.CODENAME:" + Build.VERSION.CODENAME);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "VERSION.INCREMENTAL:" + Build.VERSION.INCREMENTAL);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "VERSION.RELEASE:" + Build.VERSION.RELEASE);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
            AppLog.logNamed(0, "CNMLSaveLogController", "outputAndroidDeviceInfo",
                    "*** AndroidDeviceInfo end ***");
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        BufferedReader reader = null;
        try {
            // The configured command must end on its own, for example a dump option, because this
            // loop reads until the stream ends and the process is never stopped here.
            final Process process = Runtime.getRuntime().exec(LogcatConfig.command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            // Lines are written out in batches of at most 10000, so memory use stays bounded
            // however long the logcat output is.
            final ArrayList<String> lines = new ArrayList<>(10000);
            while (true) {
                final String line = reader.readLine();
                // Reading stops at the end of the stream and also at the first empty line, so
                // output after a blank line is not saved.
                if (line == null || line.length() <= 0) {
                    break;
                }
                // Optionally keep only lines containing the current process id.
                final String processId = LogcatConfig.pid;
                // A line is dropped by the process filter only when filterPid is on, the stored
                // pid is non-empty and the line lacks it. Otherwise every line passes.
                final boolean matchesProcess = !(LogcatConfig.filterPid && line.length() > 0
                        && processId != null && processId.length() > 0
                        && !line.contains(LogcatConfig.pid));
                if (matchesProcess) {
                    // Keep lines containing at least one keyword, if keywords are set.
                    boolean matchesKeyword = true;
                    // With no keywords, every line passes. Otherwise at least one keyword must
                    // appear, so with keywords "Print,Scan", a line containing either one is kept.
                    if (LogcatConfig.keywords.size() > 0 && line.length() > 0) {
                        matchesKeyword = false;
                        for (String keyword : LogcatConfig.keywords) {
                            if (line.contains(keyword)) {
                                matchesKeyword = true;
                                break;
                            }
                        }
                    }
                    if (matchesKeyword) {
                        lines.add(line);
                        // When a batch reaches 10000 lines, it is appended to the file and
                        // emptied. For example, 25000 matching lines give two full batches here
                        // and 5000 lines written after the loop.
                        if (lines.size() >= 10000) {
                            FileUtils.writeLines(lines, logFilePath, true);
                            lines.clear();
                        }
                    }
                }
            }
            // Writes whatever partial batch remains. Without this step, the last up to 9999 lines
            // would be lost.
            if (lines.size() > 0) {
                FileUtils.writeLines(lines, logFilePath, true);
                lines.clear();
            }
        } catch (Throwable t) {
            AppLog.logThrowable(t);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    /**
     * Clears AppState.locked while the activity is not in the foreground. onResume sets it back to
     * true.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppLog.logAt(3, this, "onPause", null);


        AppState.locked = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        // Forwards the result to the current fragment. This assumes a fragment is current whenever
        // a permission request can return.
        FragmentNavigator.instance.currentFragment.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logAt(3, this, "onResume", null);

        AppState.locked = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.logAt(3, this,
                "onSaveInstanceState", null);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.logAt(3, this,
                "onStart", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.logAt(3, this,
                "onStop", null);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        AppLog.logAt(3, this, "onUserLeaveHint", null);
    }

    /**
     * Listener for the kill-process dialog shown by a second onCreate. It extends
     * CNDEBundlePercerableUnit so the fragment can hold it as dialog state.
     */
    public class CNDEKillProcessAlertDialogListener
            extends CNDEBundlePercerableUnit
            implements MessageDialogFragment.MessageDialogListener {

        @Override
        public void onResult(final String tag, final int which) {
            // Any button result carrying the kill-process tag kills this process. The process is
            // not killed on which alone, so a dialog with another tag does nothing here.
            if (tag != null && tag.equals(DialogTag.KILL_PROCESS_TAG.name())) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        @Override
        public void onShown(final String tag, final AlertDialog alert) {
        }
    }
}
