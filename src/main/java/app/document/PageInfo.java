package app.document;

import java.util.HashMap;

/** Values of one page, keyed by name. */
public class PageInfo {
    /**
     * Values are untyped. PdfDocument stores "PageId" as an Integer.
     */
    public final HashMap<String, Object> values;

    public PageInfo() {
        values = new HashMap<>();
    }
}
