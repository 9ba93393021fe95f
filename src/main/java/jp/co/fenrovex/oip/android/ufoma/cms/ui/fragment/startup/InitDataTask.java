/*
 * Background job started by SplashFragment that copies the driver asset folders to storage and
 * then reports back on the main thread. Copying is skipped when AssetCopier.enabled is already
 * set. The folders are copied in the order bin, dat, ppd, and each step runs only if the previous
 * count was non-negative. The flag is set only when all three succeed. In every case the
 * completion runnable is posted to the owner's mainHandler.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.startup;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import app.cache.AssetCopier;
import app.device.types.PrinterTypes;
import app.log.AppLog;
import app.runtime.AppState;

public class InitDataTask implements Runnable {
    public final SplashFragment owner;

    @Override
    public void run() {
        Context appContext = AppState.appContext;
        Integer[] deviceSettingValues = PrinterTypes.types;
        if (appContext != null) {
            // アセットのデータファイルをコピーする
            AppLog.logClassMessage(5, AssetCopier.class, "initializeDataFiles", "\u30b3\u30d4\u30fc\u958b\u59cb");
            if (!AssetCopier.enabled) {
                AssetManager manager = null;
                Resources resources = appContext.getResources();
                if (resources != null) {
                    manager = resources.getAssets();
                }
                if (manager != null) {
                    int binCount = AssetCopier.copyAssets(manager, "driver/bin", true);
                    if (binCount >= 0) {
                        int datCount = AssetCopier.copyAssets(manager, "driver/dat", true);
                        if (datCount >= 0) {
                            // Example: 3 bin files and 5 dat files give a total of 8; with 2 ppd
                            // files the completion log reports 10.
                            int total = binCount + datCount;
                            int ppdCount = AssetCopier.copyAssets(manager, "driver/ppd", true);
                            if (ppdCount >= 0) {
                                AssetCopier.enabled = true;
                                AppLog.logClassMessage(5, AssetCopier.class, "initializeDataFiles",
                                        "\u30b3\u30d4\u30fc\u5b8c\u4e86\uff1a " + (total + ppdCount) + "\u4ef6");
                            }
                        }
                    }
                }
            }
        }
        owner.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, where SplashHandler reads the same static flags. If the
                // splash delay has not yet passed, message 2 in SplashHandler navigates later
                // instead.
                SplashFragment.initFinished = true;
                if (SplashFragment.pendingLaunch || SplashFragment.splashDelayDone) {
                    owner.proceedToNextScreen();
                }
            }
        });
    }
    public InitDataTask(SplashFragment fragment) {

        owner = fragment;
    }
}
