/*
 * Tracks which named busy states are currently in progress, accepting only names from a fixed
 * whitelist. addBlockKey and removeBlockKey change the shared activeBlocks set while holding its
 * lock, and hasBlocks reports whether any key remains. When removal empties the set and AppState
 * is not locked, the system default network is bound again through NetworkBinder, unless its
 * bindState is -1.
 */
package app.print.control;

import app.image.ImageUtils;
import app.log.AppLog;
import app.runtime.AppState;
import app.runtime.NetworkBinder;

import java.util.HashSet;

public class BlockKeys {

    /** blocker keys */
    public static final HashSet<String> allowedKeys = new HashSet<>();
    /**
     * The methods here lock on this set before reading or changing it, so adding, removing and the
     * emptiness check do not interleave.
     */
    public static final HashSet<String> activeBlocks = new HashSet<>();
    /**
     * The whitelist is filled once when the class loads; add and remove silently ignore any key
     * that is not listed.
     */
    static
    {
        allowedKeys.add("scanning");
        allowedKeys.add("documentCopying");
        allowedKeys.add("additionalUpdating");
        allowedKeys.add("printPreviewCreating");
        allowedKeys.add("printPrinting");
        allowedKeys.add("printRendering");
        allowedKeys.add("printerRegistering");
        allowedKeys.add("nfcTouchStarting");
        allowedKeys.add("splashStarting");
        allowedKeys.add("printerSetting");
        allowedKeys.add("captureRunning");
        allowedKeys.add("deviceChoosing");
        allowedKeys.add("nfcAutoPrinting");
        allowedKeys.add("deviceCommunicating");
        allowedKeys.add("printRelease");
        allowedKeys.add("provideAddress");
        allowedKeys.add("bleRunning");
        allowedKeys.add("webCapture");
    }

    /**
     * ロック設定をリセットします。
     * @param key_
     */
    public static void removeBlockKey(String key_)
    {
        if(isBlockable(key_))
        {
            synchronized (activeBlocks)
            {
                activeBlocks.remove(key_);

                // hasBlocks locks the same monitor again, which is allowed because Java monitors
                // are reentrant. Rebinding happens only when the set has just become empty:
                // removing "scanning" while "printPrinting" is still present leaves the binding as
                // it is.
                if (!hasBlocks()) {
                    if (!AppState.locked) {
                        if (-1 != NetworkBinder.bindState) {
                            NetworkBinder.instance.bindSystemDefaultNetwork();
                        }
                    }
                }

                AppLog.logNamedCall(3, BlockKeys.class.getName(), "removeBlockKey", "■ブロックキー削除：" + key_);
            }
        }

    }

    /**
     * ロック設定をします。
      * @param key_
     */
    public static void addBlockKey(String key_)
    {
        if(isBlockable(key_))
        {
            synchronized (activeBlocks)
            {
                // Adding a key that is already present changes nothing, so a single remove clears
                // it however many times it was added.
                activeBlocks.add(key_);
                AppLog.logNamedCall(3, BlockKeys.class.getName(), "addBlockKey", "■ブロックキー追加：" + key_);
            }
        }
    }

    public static boolean hasBlocks()
    {
        synchronized (activeBlocks)
        {
            return activeBlocks.size() > 0;
        }
    }

    /**
     * ブロックキーかどうかを判定します。
     * @param key_
     * @return ブロック対象の場合にtrue
     */
    public static boolean isBlockable(String key_)
    {
        // Null or empty keys are rejected before the whitelist lookup.
        return !(ImageUtils.isEmptyString(key_)) && allowedKeys.contains(key_);
    }



}
