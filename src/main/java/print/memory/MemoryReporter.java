/*
 * Writes one verbose log snapshot of memory use: the Java heap figures from Runtime, followed by
 * the native heap figures from android.os.Debug, each set as a single line.
 */
package print.memory;

import android.os.Debug;

import app.log.AppLog;
import app.print.cache.logical.CNMLPrintLayouter;

public final class MemoryReporter {

    /**
     * メモリの報告を行う
     */
    public static void reportMemory() {
        {
            AppLog.logClassCall(android.util.Log.VERBOSE, MemoryReporter.class, "reportMemory", "check memory");
        }

        // maxMemory is the ceiling the heap may grow to, and freeMemory counts free space only
        // inside totalMemory, so used Java memory is totalMemory minus freeMemory.
        Runtime runtime = Runtime.getRuntime();

        // アプリケーションが確保するメモリの容量
        long totalMemory = runtime.totalMemory();

        // アプリケーションが最大利用可能なメモリの容量
        long maxMemory = runtime.maxMemory();

        // 現在の使用可能メモリの容量
        long freeMemory = runtime.freeMemory();

        {
            AppLog.logClassMessage(android.util.Log.VERBOSE, CNMLPrintLayouter.class, "reportMemory", "[[Java]]totalMemory = " + totalMemory + ", maxMemory = " + maxMemory + ", freeMemory = " + freeMemory);
        }

        // アプリケーションが確保するメモリの容量
        long nativeHeapSize = Debug.getNativeHeapSize();

        // 現在の使用可能メモリの容量
        long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();

        // 実際にアロケーションされているメモリー
        long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();

        {
            // The native figures come from Debug rather than Runtime and are logged separately, so
            // they can be read apart from the Java heap.
            AppLog.logClassMessage(android.util.Log.VERBOSE, CNMLPrintLayouter.class, "reportMemory", "[[Native]]nativeHeapSize = " + nativeHeapSize + ", nativeHeapFreeSize = " + nativeHeapFreeSize + ", nativeHeapAllocatedSize = " + nativeHeapAllocatedSize);
        }
    }

}
