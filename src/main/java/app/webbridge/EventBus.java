/*
 * Bridges page JavaScript and native features for a WebView. Each jsi method is called by page
 * scripts with a JSON string, which is parsed into a CallbackRequest. The work then runs on a
 * worker thread, on the handler or in another component. Answers are built by buildScript as a
 * callback('json') call and posted to the Handler created in the constructor, so every WebView
 * call happens on that handler's thread. Results from other components arrive as EventObjects in
 * dispatchEvent, which picks the waiting request from the event source or from the shared
 * mainRequest and eventRequest slots. Local key-value data, the web app URL and a device profile
 * are kept in a PreferenceStore.
 */
package app.webbridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.exifinterface.media.ExifInterface;

import app.runtime.AppState;
import app.ui.fragment.FragmentNavigator;
import app.ui.base.PermissionAware;
import app.event.CountEvent;
import app.event.ErrorEvent;
import app.event.ItemListEvent;
import app.event.NamedPropertiesEvent;
import app.event.PropertiesEvent;
import app.event.ResponseEvent;
import app.event.TransferResultEvent;
import app.listing.KeyResult;

import app.cache.StorageDirs;
import app.util.StringUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Objects;

import jp.co.fenrovex.android.genie.pdf.PDFDocument;
import jp.co.fenrovex.android.genie.pdf.PDFException;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.top.CNDETopFragment;
import jp.co.fenrovex.oip.android.ufoma.webnative.UFMShowAboutDocumentActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback interfaces so one bus can be handed to fragments as a listener and
 * kept in static result-handler fields.
 */
public class EventBus implements AppConfig, ResultHandler, Listener {
    /**
     * Static, so code that holds no bus reference can reach the bus that most recently opened the
     * about-document screen.
     */
    public static ResultHandler aboutBridge = null;
    /**
     * Overwritten by every constructor run with the stored or default URL, so the last bus
     * constructed decides its value.
     */
    public static String webAppUrl = "";
    public Context context;
    /**
     * Bound to the looper of the constructing thread; every reply runnable in this class and
     * FilePathsRunnable is posted here.
     */
    public Handler handler;
    /**
     * Single slot for the latest request of the main flows; a newer request overwrites it, so a
     * late event replies to the newest callback.
     */
    public CallbackRequest mainRequest = null;

    /**
     * Set by jsiAddEventListener; dispatchEvent answers every CountEvent to this request, whatever
     * the event's source is.
     */
    public CallbackRequest eventRequest = null;

    public final PreferenceStore preferences;
    public WebView webView;

    /**
     * Must run on a thread that has a Looper, because new Handler() binds to the current thread's
     * looper and throws otherwise.
     */
    public EventBus(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        this.handler = new Handler();
        this.preferences = new PreferenceStore(AppState.appContext);
        String decodedValue = this.preferences.getDecodedValue("WEBAPP_URL");
        // A blank stored URL (empty or only whitespace) falls back to the built-in default, which
        // is written back so the store and webAppUrl agree.
        if (decodedValue.trim().isEmpty()) {
            decodedValue = "https://www.webapp.example/mobile/";
        }
        this.preferences.putEncodedValue("WEBAPP_URL", decodedValue);
        webAppUrl = decodedValue;
        String storedVersionCode = this.preferences.getDecodedValue("APP_VERSION_CODE");
        // A stored version code that is not a decimal integer makes parseInt throw
        // NumberFormatException out of the constructor.
        if (!storedVersionCode.isEmpty()) {
            Integer.parseInt(storedVersionCode);
        }
        // Four string entries, including the platform's ANDROID_ID, are serialized by Gson to a
        // JSON object and stored encoded under DEVICE_PROFILE on each construction.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("app_version", "1.3.0");
        hashMap.put("os_version", Build.VERSION.RELEASE);
        hashMap.put("os_name", "Android");
        hashMap.put("device_id", Settings.Secure.getString(this.context.getContentResolver(), "android_id"));
        this.preferences.putEncodedValue("DEVICE_PROFILE", new Gson().toJson(hashMap));
        // Written only after the check above, so the next construction reads this value.
        this.preferences.putEncodedValue("APP_VERSION_CODE", String.valueOf(130001));
    }

    /**
     * Static form of buildScript used by the inner runnables; a null bus throws
     * NullPointerException before the JSON is serialized.
     */
    public static String buildScriptFromJson(EventBus eventBus, String callback, JsonObject jsonObject) {
        Objects.requireNonNull(eventBus);
        return eventBus.buildScript(callback, jsonObject.toString());
    }

    /**
     * Appends only non-null, non-empty strings; null and "" leave the list unchanged.
     */
    public void addIfNotEmpty(ArrayList<String> list, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        list.add(value);
    }

    /**
     * Wraps the argument as one single-quoted JavaScript string literal passed to callback.
     * Backslashes are escaped first so the backslashes added for quotes and line breaks are not
     * doubled; an argument a'b followed by a newline becomes a\'b\n inside the quotes, and the
     * script ends with ');.
     */
    public final String buildScript(String callback, String argument) {
        StringBuilder builder = StringUtil.startBuilder(callback, "('");
        builder.append(argument.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r"));
        builder.append("');");
        return builder.toString();
    }

    public void dispatchEvent(EventObject eventObject) {
        // CountEvents always go to eventRequest. Any other event takes its request from the
        // source, either a CallbackRequest itself or an Uploader's request, and falls back to
        // mainRequest.
        boolean isCountEvent = eventObject instanceof CountEvent;
        Object source = eventObject.getSource();
        final CallbackRequest request = isCountEvent ? this.eventRequest
                : source instanceof CallbackRequest ? (CallbackRequest) source
                : source instanceof Uploader ? ((Uploader) source).request : this.mainRequest;
        // With no waiting request, for example a CountEvent before any listener was registered,
        // the event is dropped without a reply.
        if (request == null) {
            return;
        }
        // Each branch captures the event data now and builds the JSON inside a runnable, so the
        // WebView is touched only on the handler's thread.
        Runnable runnable;
        if (eventObject instanceof ErrorEvent) {
            ErrorEvent errorEvent = (ErrorEvent) eventObject;
            final String qrCode = errorEvent.message;
            final int errorValue = errorEvent.error.code;
            runnable = new Runnable() {
                @Override
                public void run() {
                    JsonObject jsonObject = new JsonObject();
                    // Linear search for the constant whose code equals the event's error code;
                    // when nothing matches, UNKNOWN_FAILURE is used.
                    ErrorCode[] values = ErrorCode.values();
                    int length = values.length;
                    int index = 0;
                    ErrorCode errorCode = ErrorCode.UNKNOWN_FAILURE;
                    while (true) {
                        if (index < length) {
                            ErrorCode candidate = values[index];
                            if (candidate.code == errorValue) {
                                errorCode = candidate;
                                break;
                            }
                            index++;
                        } else {
                            break;
                        }
                    }
                    // Only the enum's first constant (ordinal 0) reports error 0 with the message
                    // as qrcode; every constant with a nonzero ordinal reports -9 and no qrcode.
                    if (errorCode.ordinal() != 0) {
                        jsonObject.addProperty("error", Integer.valueOf(-9));
                    } else {
                        jsonObject.addProperty("error", Integer.valueOf(0));
                        jsonObject.addProperty("qrcode", qrCode);
                    }
                    String script = buildScriptFromJson(EventBus.this, request.callback, jsonObject);
                    EventBus.this.webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            };
        } else if (eventObject instanceof PropertiesEvent) {
            final String filePath = ((PropertiesEvent) eventObject).message;
            runnable = new Runnable() {
                @Override
                public void run() {
                    JsonObject jsonObject = new JsonObject();
                    // A null message is the failure signal: the reply is error -9 with no
                    // filepath.
                    if (filePath != null) {
                        jsonObject.addProperty("error", Integer.valueOf(0));
                        jsonObject.addProperty("filepath", filePath);
                    } else {
                        jsonObject.addProperty("error", Integer.valueOf(-9));
                    }
                    String script = buildScriptFromJson(EventBus.this, request.callback, jsonObject);
                    EventBus.this.webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            };
        } else if (eventObject instanceof ItemListEvent) {
            final ArrayList<NamedPropertiesEvent> items = ((ItemListEvent) eventObject).items;
            // Preview availability is checked here, on the dispatching thread, and only for the
            // first item; later items never appear in the reply.
            final ErrorCode fileError = items != null && items.size() > 0
                    ? PreviewHelper.checkPreviewAvailable(items.get(0).message)
                    : ErrorCode.NO_ERROR;
            runnable = new Runnable() {
                @Override
                public void run() {
                    int errorValue;
                    JsonObject jsonObject = new JsonObject();
                    if (items != null && !items.isEmpty()) {
                        // OPEN_FILE maps to -11 and OBJECT_NOT_FOUND to -3; any other code,
                        // including NOT_PREVIEW_AVAILABLE, is reported as 0 alongside the first
                        // item's path and label.
                        if (fileError == ErrorCode.OPEN_FILE) {
                            errorValue = -11;
                        } else {
                            errorValue = fileError == ErrorCode.OBJECT_NOT_FOUND ? -3 : 0;
                        }
                        jsonObject.addProperty("error", Integer.valueOf(errorValue));
                        jsonObject.add("filepath", new JsonPrimitive(items.get(0).message));
                        jsonObject.add("filename", new JsonPrimitive(items.get(0).label));
                    } else {
                        // A null or empty list leaves nothing to report, so only error -9 is sent.
                        jsonObject.addProperty("error", Integer.valueOf(-9));
                    }
                    String script = buildScriptFromJson(EventBus.this, request.callback, jsonObject);
                    EventBus.this.webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            };
        } else if (eventObject instanceof ResponseEvent) {
            final ResponseEvent responseEvent = (ResponseEvent) eventObject;
            final ErrorCode responseError = responseEvent.error;
            runnable = new Runnable() {
                @Override
                public void run() {
                    JsonObject jsonObject = new JsonObject();
                    // The error is the ErrorCode's own numeric code, and httpsta is the HTTP
                    // status carried by the event.
                    jsonObject.addProperty("error", Integer.valueOf(responseError.code));
                    jsonObject.addProperty("httpsta", Integer.valueOf(responseEvent.statusCode));
                    jsonObject.addProperty("filepath", responseEvent.message);
                    // A network failure replaces the page with the bundled offline page instead of
                    // calling back, so the JSON built above is not delivered.
                    if (responseError == ErrorCode.NETWORK_FAILURE) {
                        EventBus.this.webView.loadUrl("file:///android_asset/html/offline-page/offline.html");
                    } else {
                        String script = buildScriptFromJson(EventBus.this, request.callback, jsonObject);
                        EventBus.this.webView.evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                            }
                        });
                    }
                }
            };
        } else if (eventObject instanceof TransferResultEvent) {
            final TransferResultEvent transferResultEvent = (TransferResultEvent) eventObject;
            runnable = new Runnable() {
                @Override
                public void run() {
                    JsonObject jsonObject = new JsonObject();
                    ErrorCode transferError = transferResultEvent.error;
                    // On success the message path is URL-encoded as UTF-8 and prefixed with a
                    // custom scheme; the event's code and subCode supply width and height.
                    if (transferError == ErrorCode.NO_ERROR) {
                        try {
                            String previewUrl = "ufmpreview://" + URLEncoder.encode(transferResultEvent.message, "UTF-8");
                            jsonObject.addProperty("error", Integer.valueOf(transferError.code));
                            jsonObject.addProperty("width", Integer.valueOf(transferResultEvent.code));
                            jsonObject.addProperty("height", Integer.valueOf(transferResultEvent.subCode));
                            jsonObject.addProperty("imgdata64", previewUrl);
                        } catch (Exception unused) {
                            // Any exception while encoding, for example from a null message, is
                            // answered as -3 with zero size and an empty image string.
                            jsonObject.addProperty("error", Integer.valueOf(-3));
                            jsonObject.addProperty("width", Integer.valueOf(0));
                            jsonObject.addProperty("height", Integer.valueOf(0));
                            jsonObject.addProperty("imgdata64", "");
                        }
                    } else {
                        if (transferError != ErrorCode.NOT_PREVIEW_AVAILABLE) {
                            StringUtil.newBuilder("Error: ").append(transferResultEvent.error).toString();
                        }
                        // Failures forward the ErrorCode's code, but width and height are the
                        // strings "0" here, not numbers as in the two branches above.
                        jsonObject.addProperty("error", Integer.valueOf(transferError.code));
                        jsonObject.addProperty("width", "0");
                        jsonObject.addProperty("height", "0");
                        jsonObject.addProperty("imgdata64", "");
                    }
                    String script = buildScriptFromJson(EventBus.this, request.callback, jsonObject);
                    EventBus.this.webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            };
        } else if (isCountEvent) {
            final int count = ((CountEvent) eventObject).count;
            runnable = new Runnable() {
                @Override
                public void run() {
                    JsonObject jsonObject = new JsonObject();
                    String propertyName = "error";
                    Integer propertyValue;
                    // A zero count is answered as error -1 with no eventcode; a count of 3 yields
                    // {"error":0,"eventcode":3}.
                    if (count != 0) {
                        jsonObject.addProperty("error", Integer.valueOf(0));
                        propertyValue = count;
                        propertyName = "eventcode";
                    } else {
                        propertyValue = -1;
                    }
                    jsonObject.addProperty(propertyName, propertyValue);
                    String script = buildScriptFromJson(EventBus.this, request.callback, jsonObject);
                    EventBus.this.webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            };
        } else {
            // Event types not listed above get no reply.
            return;
        }
        try {
            // Exceptions from posting are swallowed, so a failed post leaves the page without a
            // reply.
            this.handler.post(runnable);
        } catch (Exception ignored) {
        }
    }

    /**
     * Called from page scripts on the WebView's bridge thread, not the UI thread. Each call
     * replaces eventRequest and registers this bus as AppState's secondaryConfig.
     */
    @JavascriptInterface
    public void jsiAddEventListener(String args) {
        CallbackRequest callbackRequest = new CallbackRequest(args);
        this.eventRequest = callbackRequest;
        AppState.secondaryConfig = this;
    }

    @JavascriptInterface
    public void jsiEnumLocalDataKeysAsync(String args) {
        final CallbackRequest callbackRequest = new CallbackRequest(args);
        // A missing or unparsable callback ends the call with no reply, since there is nothing to
        // invoke.
        if (callbackRequest.callback == null) {
            return;
        }
        Runnable enumTask = new Runnable() {
            @Override
            public void run() {
                EventBus.this.preferences.getAllKeys();
                // Every stored key is answered with error 0 through KeyResult, serialized by Gson
                // and built on the handler thread.
                KeyResult keyResult = new KeyResult(0, EventBus.this.preferences.getAllKeys());
                String json = new Gson().toJson(keyResult);
                String script = EventBus.this.buildScript(callbackRequest.callback, json);
                EventBus.this.webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        };
        try {
            this.handler.post(enumTask);
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void jsiGetFilePathsFromIntent(String args) {
        CallbackRequest callbackRequest = new CallbackRequest(args);
        if (callbackRequest.callback == null) {
            return;
        }
        // The pending-document scan runs on a new thread; FilePathsRunnable posts its own reply
        // back to the handler.
        new Thread(new FilePathsRunnable(this, callbackRequest)).start();
    }

    @JavascriptInterface
    public void jsiGetPreviewImageAsync(String args) {
        final CallbackRequest callbackRequest = new CallbackRequest(args);
        // Stored before the callback check, so even a request without a callback replaces
        // mainRequest.
        this.mainRequest = callbackRequest;
        if (callbackRequest.callback == null) {
            return;
        }
        // A non-null callback means the JSON parsed, so requestJson is non-null here.
        final JSONObject requestJson = callbackRequest.json;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filePath;
                // A missing filepath key throws JSONException and is answered as OBJECT_NOT_FOUND
                // with an empty path.
                try {
                    filePath = (String) requestJson.get("filepath");
                } catch (JSONException e) {
                    EventBus.this.dispatchEvent(new TransferResultEvent(callbackRequest, "", ErrorCode.OBJECT_NOT_FOUND, 0, 0));
                    return;
                }
                // A null path or a file that does not exist skips all decoding and is answered at
                // the end as OBJECT_NOT_FOUND.
                if (filePath != null && new File(filePath).exists()) {
                    int width = EventBus.this.webView.getWidth();
                    int height = EventBus.this.webView.getHeight();
                    String directory = StorageDirs.getDirectory(9);
                    File file = new File(filePath);
                    String name = file.getName();
                    String mimeType = PreviewHelper.getMimeType(filePath);
                    ArrayList<Bitmap> bitmaps = new ArrayList<>();
                    String previewPath = null;
                    int previewWidth = 0;
                    int previewHeight = 0;
                    ErrorCode errorCode;
                    // Dispatch by MIME type: bmp, jpeg and png read only the image bounds, pdf
                    // renders its first page to a PNG file, other listed types give
                    // NOT_PREVIEW_AVAILABLE, and unlisted or unknown types give OPEN_FILE.
                    if (mimeType != null && Arrays.asList(PreviewHelper.supportedMimeTypes).contains(mimeType)) {
                        if (!mimeType.contains("bmp") && !mimeType.contains("jpeg") && !mimeType.contains("png")) {
                            if (!mimeType.contains("pdf")) {
                                errorCode = ErrorCode.NOT_PREVIEW_AVAILABLE;
                            } else {
                                // Renders the first page of the PDF; null marks a failure
                                ArrayList<Bitmap> pages = new ArrayList<>();
                                ParcelFileDescriptor descriptor = null;
                                PdfRenderer renderer = null;
                                PdfRenderer.Page page = null;
                                try {
                                    // Opened read-only; a missing or unreadable file throws here
                                    // and is caught below as a failure.
                                    descriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
                                    if (descriptor != null) {
                                        renderer = new PdfRenderer(descriptor);
                                        new PDFDocument(new File(filePath));
                                        // The loop bound of 1 renders only page 0, so at most one
                                        // bitmap is produced.
                                        for (int pageIndex = 0; pageIndex < 1; pageIndex++) {
                                            page = renderer.openPage(pageIndex);
                                            int bitmapWidth;
                                            int bitmapHeight;
                                            // A view with zero width and height, not yet laid out,
                                            // keeps the page's own size in points; otherwise only
                                            // the view width sets the target.
                                            if (width == 0 && height == 0) {
                                                bitmapWidth = page.getWidth();
                                                bitmapHeight = page.getHeight();
                                            } else {
                                                // For a 612x792 page and a 1080-pixel-wide view, the
                                                // page is portrait, so the height becomes 1080 and
                                                // the width 612*1080/792, which truncates to 834. A
                                                // zero width with a nonzero height gives a zero
                                                // side, so createBitmap throws and the request ends
                                                // as OPEN_FILE.
                                                double target = width;
                                                double pageWidth = page.getWidth();
                                                double pageHeight = page.getHeight();
                                                // The longer page side is scaled to the view width
                                                if (page.getWidth() > page.getHeight()) {
                                                    bitmapWidth = (int) target;
                                                    bitmapHeight = (int) (pageHeight * target / pageWidth);
                                                } else {
                                                    bitmapHeight = (int) target;
                                                    bitmapWidth = (int) (pageWidth * target / pageHeight);
                                                }
                                            }
                                            // Passing null for both clip and transform makes
                                            // PdfRenderer scale the whole page to fill the bitmap.
                                            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                            page.close();
                                            // Nulling page after close keeps the finally block
                                            // from closing the same page a second time.
                                            page = null;
                                            pages.add(bitmap);
                                        }
                                    }
                                } catch (PDFException e) {
                                    e.getErrorCode().toString();
                                    pages = null;
                                } catch (SecurityException e) {
                                    pages = null;
                                } catch (Exception e) {
                                    pages = null;
                                } finally {
                                    // Closes page, renderer and descriptor in reverse order of
                                    // opening, whether or not rendering succeeded; an IOException
                                    // on descriptor close is ignored.
                                    if (page != null) {
                                        page.close();
                                    }
                                    if (renderer != null) {
                                        renderer.close();
                                    }
                                    if (descriptor != null) {
                                        try {
                                            descriptor.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                }
                                // Every caught failure, whether from the library, permissions or
                                // rendering, left pages null, which becomes OPEN_FILE.
                                if (pages == null) {
                                    errorCode = ErrorCode.OPEN_FILE;
                                } else {
                                    bitmaps.addAll(pages);
                                    // The output name is the file name before its last dot plus
                                    // .png, so report.pdf gives report.png; with a single rendered
                                    // page the _1 suffix is not added.
                                    String fileName = StringUtil.concat(name.substring(0, name.lastIndexOf('.')),
                                            1 < bitmaps.size() ? "_1" : "", ".png");
                                    Bitmap bitmap = bitmaps.get(0);
                                    boolean written = false;
                                    // With no directory, or when the write throws or compress
                                    // returns false, written stays false and the result becomes
                                    // OPEN_FILE.
                                    if (directory != null) {
                                        String outputPath = StringUtil.concat(directory, "/", fileName);
                                        try {
                                            FileOutputStream stream = new FileOutputStream(outputPath);
                                            // PNG is lossless, so compress ignores the quality
                                            // 100; its boolean result decides whether the preview
                                            // counts as written.
                                            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                            stream.close();
                                            written = compressed;
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    previewPath = StringUtil.concat(directory, "/", fileName);
                                    // The size is kept both locally for the event and in
                                    // PreviewHelper's static fields, which each later preview
                                    // overwrites.
                                    PreviewHelper.previewWidth = previewWidth = bitmaps.get(0).getWidth();
                                    PreviewHelper.previewHeight = previewHeight = bitmaps.get(0).getHeight();
                                    errorCode = written ? ErrorCode.NO_ERROR : ErrorCode.OPEN_FILE;
                                }
                            }
                        } else {
                            // inJustDecodeBounds fills outWidth and outHeight without allocating
                            // pixels; a file that cannot be decoded leaves them non-positive,
                            // which is reported as OBJECT_NOT_FOUND.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            if (options.outWidth <= 0 || options.outHeight <= 0) {
                                errorCode = ErrorCode.OBJECT_NOT_FOUND;
                            } else {
                                if (mimeType.contains("jpeg")) {
                                    boolean rotated = false;
                                    ExifInterface exif = null;
                                    try {
                                        // An unreadable EXIF block leaves exif null, and the image
                                        // is treated as unrotated.
                                        exif = new ExifInterface(file.getPath());
                                    } catch (IOException ignored) {
                                    }
                                    if (exif != null) {
                                        // A missing orientation tag reads as 0, which does not
                                        // count as rotated.
                                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                                        // EXIF orientations 5 to 8 are rotated by 90 degrees
                                        rotated = orientation == 5 || orientation == 6 || orientation == 7 || orientation == 8;
                                    }
                                    // Rotated JPEGs report swapped dimensions: a 4000x3000 image
                                    // with orientation 6 is reported as 3000x4000.
                                    if (rotated) {
                                        int outWidth = options.outWidth;
                                        options.outWidth = options.outHeight;
                                        options.outHeight = outWidth;
                                    }
                                }
                                PreviewHelper.previewWidth = previewWidth = options.outWidth;
                                PreviewHelper.previewHeight = previewHeight = options.outHeight;
                                // Bitmap formats are previewed from the original file path, and no
                                // copy is written.
                                previewPath = file.getAbsolutePath();
                                errorCode = ErrorCode.NO_ERROR;
                            }
                        }
                    } else {
                        errorCode = ErrorCode.OPEN_FILE;
                    }
                    // Only NO_ERROR carries the path and size; every other outcome sends an empty
                    // path and 0x0, and dispatchEvent picks the reply target from the event's
                    // source or mainRequest.
                    TransferResultEvent resultEvent = errorCode != ErrorCode.NO_ERROR
                            ? new TransferResultEvent(callbackRequest, "", errorCode, 0, 0)
                            : new TransferResultEvent(callbackRequest, previewPath, ErrorCode.NO_ERROR,
                                    previewWidth, previewHeight);
                    EventBus.this.dispatchEvent(resultEvent);
                } else {
                    // Unlike the other failures, a missing file echoes the requested path,
                    // possibly null, in the event.
                    EventBus.this.dispatchEvent(new TransferResultEvent(callbackRequest, filePath, ErrorCode.OBJECT_NOT_FOUND, 0, 0));
                }
            }
        }).start();
    }

    @JavascriptInterface
    public void jsiNotifyEvent(String args) {
        int eventCode;
        try {
            // The event value must parse to an Integer; invalid JSON or another type, such as the
            // string "2" or 2.0, returns silently.
            eventCode = (Integer) new JSONObject(args).get("event");
        } catch (JSONException | ClassCastException e) {
            return;
        }
        ActivityEvent activityEvent = null;
        // Looks up the ActivityEvent with the matching code; an unknown code leaves null and
        // returns below.
        for (ActivityEvent candidate : ActivityEvent.values()) {
            if (candidate.code == eventCode) {
                activityEvent = candidate;
                break;
            }
        }
        String message = "keyEvent = " + activityEvent;
        // Only the constant at ordinal 2 acts, sending the user to the home screen.
        if (activityEvent == null || activityEvent.ordinal() != 2) {
            return;
        }
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        // NEW_TASK lets startActivity work even when the stored context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    @JavascriptInterface
    public void jsiOpenDocumentAsync(String args) {
        CallbackRequest callbackRequest = new CallbackRequest(args);
        // Stored before the callback check, so later results whose source is neither a
        // CallbackRequest nor an Uploader reach this callback through mainRequest.
        this.mainRequest = callbackRequest;
        if (callbackRequest.callback == null) {
            return;
        }
        FragmentNavigator navigator = FragmentNavigator.instance;
        PermissionAware fragment = FragmentNavigator.instance.currentFragment;
        // Only when the current fragment is the top fragment class is a permission check started,
        // with request code 4 and this bus as listener; from any other screen the call gets no
        // reply.
        if (fragment instanceof CNDETopFragment) {
            ((CNDETopFragment) fragment).checkPermissionAndProceed(4, this);
        }
    }

    @JavascriptInterface
    public void jsiOpenImageAsync(String args) {
        CallbackRequest callbackRequest = new CallbackRequest(args);
        // Same flow as jsiOpenDocumentAsync, using request code 6.
        this.mainRequest = callbackRequest;
        if (callbackRequest.callback == null) {
            return;
        }
        FragmentNavigator navigator = FragmentNavigator.instance;
        PermissionAware fragment = FragmentNavigator.instance.currentFragment;
        if (fragment instanceof CNDETopFragment) {
            ((CNDETopFragment) fragment).checkPermissionAndProceed(6, this);
        }
    }

    @JavascriptInterface
    public void jsiPostFileAsync(String args) {
        CallbackRequest callbackRequest = new CallbackRequest(args);
        this.mainRequest = callbackRequest;
        if (callbackRequest.callback == null) {
            return;
        }
        JSONObject requestJson = callbackRequest.json;
        // The Uploader carries the request, so dispatchEvent routes events whose source is this
        // uploader to this callback even if mainRequest changes meanwhile; the upload runs on a
        // new thread.
        Uploader uploader = new Uploader(this);
        uploader.request = callbackRequest;
        new Thread(new FileUploadTask(uploader, requestJson)).start();
    }

    @JavascriptInterface
    public void jsiReadLocalDataAsync(String args) {
        final CallbackRequest callbackRequest = new CallbackRequest(args);
        if (callbackRequest.callback == null) {
            return;
        }
        // Parsed on the bridge thread; the store itself is read on the handler thread.
        final LocalDataEntry entry = parseLocalData(args);
        Runnable readTask = new Runnable() {
            @Override
            public void run() {
                final JsonObject jsonObject = new JsonObject();
                String value;
                // A null entry or a null key is answered with -5 and an empty key and value; a
                // valid key is answered with 0 and its decoded stored value.
                if (entry != null && entry.key != null) {
                    String decodedValue = EventBus.this.preferences.getDecodedValue(entry.key);
                    jsonObject.addProperty("error", Integer.valueOf(0));
                    jsonObject.addProperty("key", entry.key);
                    value = decodedValue;
                } else {
                    jsonObject.addProperty("error", Integer.valueOf(-5));
                    value = "";
                    jsonObject.addProperty("key", "");
                }
                jsonObject.addProperty("value", value);
                String script = buildScriptFromJson(EventBus.this, callbackRequest.callback, jsonObject);
                EventBus.this.webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                    }
                });
            }
        };
        try {
            this.handler.post(readTask);
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void jsiReadQrCodeAsync(String args) {
        CallbackRequest callbackRequest = new CallbackRequest(args);
        // Same flow as jsiOpenDocumentAsync, using request code 0.
        this.mainRequest = callbackRequest;
        if (callbackRequest.callback == null) {
            return;
        }
        FragmentNavigator navigator = FragmentNavigator.instance;
        PermissionAware fragment = FragmentNavigator.instance.currentFragment;
        if (fragment instanceof CNDETopFragment) {
            ((CNDETopFragment) fragment).checkPermissionAndProceed(0, this);
        }
    }

    @JavascriptInterface
    public void jsiSaveLocalDataAsync(String args) {
        final CallbackRequest callbackRequest = new CallbackRequest(args);
        if (callbackRequest.callback == null) {
            return;
        }
        final LocalDataEntry entry = parseLocalData(args);
        Runnable saveTask = new Runnable() {
            @Override
            public void run() {
                JsonObject jsonObject = new JsonObject();
                String value;
                // Both key and value are required; a missing value is answered with -5 and stores
                // nothing, while success echoes the saved value back.
                if (entry != null && entry.key != null && entry.value != null) {
                    EventBus.this.preferences.putEncodedValue(entry.key, entry.value);
                    jsonObject.addProperty("error", Integer.valueOf(0));
                    jsonObject.addProperty("key", entry.key);
                    value = entry.value;
                } else {
                    jsonObject.addProperty("error", Integer.valueOf(-5));
                    value = "";
                    jsonObject.addProperty("key", "");
                }
                jsonObject.addProperty("value", value);
                String script = buildScriptFromJson(EventBus.this, callbackRequest.callback, jsonObject);
                EventBus.this.webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                    }
                });
            }
        };
        try {
            this.handler.post(saveTask);
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void jsiShowAboutDocumentAsync(String args) {
        // The raw argument string goes to the activity unchanged as the param extra.
        Intent intent = new Intent(this.context, UFMShowAboutDocumentActivity.class);
        intent.putExtra("param", args);
        try {
            new JSONObject(args).getString("callback");
        } catch (Exception ignored) {
        }
        // Published before startActivity, so this bus is already in aboutBridge when the activity
        // runs.
        aboutBridge = this;
        this.context.startActivity(intent);
    }

    /**
     * Returns null for null args; unparsable JSON or a missing key yields an entry with both
     * fields null, and {"key":"a"} without a value yields ("a", null), which callers answer as -5
     * on save.
     */
    public LocalDataEntry parseLocalData(String args) {
        if (args == null) {
            return null;
        }
        JSONObject jsonObject;
        String key;
        try {
            jsonObject = new JSONObject(args);
            key = jsonObject.getString("key");
        } catch (Exception e) {
            return new LocalDataEntry(null, null);
        }
        if (key == null) {
            return null;
        }
        try {
            return new LocalDataEntry(key, jsonObject.getString("value"));
        } catch (Exception e) {
            return new LocalDataEntry(key, null);
        }
    }

    /**
     * Parses the JSON argument once. Invalid JSON leaves both fields null, while valid JSON
     * without a callback string sets json but leaves callback null, which most jsi methods check
     * before doing any work.
     */
    public class CallbackRequest {
        public JSONObject json;
        public String callback;

        public CallbackRequest(String args) {
            try {
                this.json = new JSONObject(args);
                this.callback = this.json.getString("callback");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Key-value pair produced by parseLocalData; either field may be null.
     */
    public class LocalDataEntry {
        public String key;
        public String value;

        public LocalDataEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
