/*
 * A document whose pages are PageInfo maps. Each addPage call takes the next number from a counter
 * shared by every instance and stores it in params as "Id". For a file-scheme source with a type,
 * it also appends one page carrying that number as "PageId".
 */
package app.document;

import app.file.FileUtils;
import app.image.callback.BitmapCallback;
import app.image.callback.ThumbnailCallback;
import app.image.ImageUtils;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

public class PdfDocument extends DocumentBase<PageInfo> implements
        ThumbnailCallback.ThumbnailListener, BitmapCallback.BitmapListener {
    /**
     * Shared by all instances and not synchronized. Starting at -1 makes the first pre-increment
     * yield 0.
     */
    public static int nextId = -1;
    public HashMap<String, String> params; //nullable

    public PdfDocument(File sourceFile) {
        super(sourceFile);
    }

    @Override
    public String getName() {
        String title = name;
        if (ImageUtils.isEmptyString(title)) {
            title = ((source == null) ? null : source.name);
            // binder entries are named "@BINDER_<id>_<title>"
            if (!ImageUtils.isEmptyString(title) && (title.startsWith("@BINDER_"))) {
                // Example: "@BINDER_12_Report" loses its 8-character prefix to become "12_Report",
                // and then keeps the text after the first underscore, "Report".
                title = title.substring(8);
                int pos = title.indexOf("_");
                if (pos > 0) {
                    title = title.substring(pos + 1);
                }
            }
        }
        return title;
    }

    @Override
    public int addPage(URI uri) {
        // The base constructor calls addPage before this class's constructor body runs, so params
        // is still null on that first call.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("Id", String.valueOf(++nextId));
        URI sourceUri = ((source == null) ? null : source.uri);
        if ((sourceUri != null) && "file".equals(sourceUri.getScheme()) && (getType() != null)) {
            int fileType = (source == null ? 0 : source.kind);
            if (fileType == 201) {
                String passwd = params.get("PdfPassword");
            } else if (FileUtils.isOfficeFormat(fileType)) {
                String key = params.get("DecriptKey");
            }
            PageInfo page = new PageInfo();
            int pageId = Integer.valueOf(params.get("Id"));
            page.values.put("PageId", pageId);
            pages.add(page);
        }
        return 0;
    }
}
