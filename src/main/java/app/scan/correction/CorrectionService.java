/*
 * Starts brightness corrections on a background executor and tracks them through process-wide
 * static state. correctBrightness creates the shared instance and holder when needed and points
 * the holder's callback at the instance. It gives the holder to each operation as that operation's
 * callback and records the returned Future under a fresh request key. release undoes this: it
 * detaches the callback, cancels unfinished work and drops both singletons, after which the next
 * request initializes them again.
 */
package app.scan.correction;

import app.cache.task.TaskExecutor;
import app.image.ImageUtils;
import app.scan.types.ContentType;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import jp.co.fenrovex.android.cnml.gst.operation.CNMLGSTCorrectBrightnessOperation;

public class CorrectionService implements CorrectionHolder.CorrectionCallback {
    
    public interface Listener {
        void onCorrectionFinished(Bitmap bitmap);
    } /* Listener */
    
    public interface Observer {
        
    } /* Observer */
    
    public interface Handler2 {
        
    } /* Handler2 */
    
    /**
     * Maps each request key returned by correctBrightness to its submitted task; release cancels
     * the unfinished ones and empties the map.
     */
    public static final Map<String, Future<?>> pendingTasks = new HashMap<>();
    
    public static CorrectionService instance = null;
    public static CorrectionHolder holder = null;
    
    public static Handler2 handler = null;
    public static Observer observer = null;
    public static Listener listener = null;
    
    /**
     * Counter behind nextRequestKey; it is read and advanced inside that synchronized method.
     */
    public static long requestId = 0;
    
    /**
     * Constructing an instance replaces the static holder, so any callback set on the previous
     * holder is lost.
     */
    public CorrectionService() {
        holder = new CorrectionHolder();
    }
    
    /**
     * The instance is created first because its constructor already sets holder; the second check
     * only matters when holder is null while instance is not.
     */
    public static void ensureInitialized() {
        if (instance == null) {
            instance = new CorrectionService();
        }
        if (holder == null) {
            holder = new CorrectionHolder();
        }
    }
    
    /**
     * Returns the key identifying the submitted correction, or null when the bitmap is null or no
     * task was submitted.
     */
    public static String correctBrightness(Bitmap bitmap, ContentType contentType) {
        if (bitmap == null)
            return null;
        
        if (holder == null) {
            ensureInitialized();
        }
        
        Future<?> task = null;
    
        String requestKey = nextRequestKey();
        // Set on every call so the holder points at the current instance, including after release
        // and re-initialization.
        holder.callback = instance;
        
        if (!ImageUtils.isEmptyString(requestKey)) {
            CNMLGSTCorrectBrightnessOperation operation = new CNMLGSTCorrectBrightnessOperation(requestKey, bitmap, contentType);
            operation.callback = holder;
            task = TaskExecutor.submit("GSTCorrectBrightness", operation);
        }
        if (task != null) {
            // Only a task that was actually submitted is recorded, so release can cancel it later.
            pendingTasks.put(requestKey, task);
        }
        else return null;
        
        return requestKey;
    }
    
    public static void release() {
        CorrectionHolder tmp = holder;
        if (tmp != null) {
            tmp.callback = null;
        
            // cancel(false) lets an operation that is already running finish; tasks that are done
            // or already cancelled are left alone.
            for (Future<?> task : pendingTasks.values()) {
                if (task != null && !task.isCancelled() && !task.isDone()) {
                    @SuppressWarnings("unused")
                    boolean ignored = task.cancel(false /* mayInterruptIfRunning */);
                }
            }
        }
        pendingTasks.clear();
        
        instance = null;
        holder = null;
    }
    
    /* Builds a unique key per request; the counter wraps back to 0 at Long.MAX_VALUE. */
    public static synchronized String nextRequestKey() {
        String ret;
        // The key uses the counter value before the increment, so the first call ends in ":0" and
        // the next in ":1".
        ret = "CNMLGSTCorrectionService" + ":" + requestId;
        if (requestId >= Long.MAX_VALUE) {
            requestId = 0L;
        } else {
            ++requestId;
        }
        
        return ret;
    }
}
