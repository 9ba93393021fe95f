/*
 * Validates and holds the options for rendering a document: output format, print size and its dpi,
 * page range, band height, finishing and JPEG quality. Each public constructor chains to the
 * private constructor and then to private load methods. Each load method checks one value, throws
 * IllegalArgumentException when it is out of range, and otherwise overwrites a field default. The
 * load methods are called only from constructors and there are no setters, so the values are fixed
 * once construction returns. Band height is applied only when GenieDefine.isOutputRaw accepts the
 * format; otherwise it stays 32.
 */
package jp.co.fenrovex.android.genie;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenderSettings {

    private static final int JPEG_QUALITY_DEFAULT = 90;
    private static final int JPEG_QUALITY_MAX = 100;
    private static final int JPEG_QUALITY_MIN = 0;
    /**
     * Allowed values for a dpi passed directly to the deprecated constructors; 100, for example,
     * is rejected because it is not listed.
     */
    private static final List<Integer> validListDpiOfPrintSize_;
    /**
     * Allowed band heights, doubling from 16 to 256; only exact matches pass, so 48 fails.
     */
    private static final List<Integer> validListBandHeight_;

    static {
        // dpi of print size
        validListDpiOfPrintSize_ = new ArrayList<Integer>(7) {{
            add(72);
            add(80);
            add(96);
            add(150);
            add(300);
            add(600);
            add(1200);
        }};

        // band height
        validListBandHeight_ = new ArrayList<Integer>(5) {{
            add(16);
            add(32);
            add(64);
            add(128);
            add(256);
        }};
    }

    private GenieDefine.OutputFormat outputFormat_ = GenieDefine.OutputFormat.OUTPUT_JPEG_YCbCr_888;   // output format
    private PrintSize printSize_ = null;     // print size
    /**
     * Stays 0 until loadDpiOfPrintSize or loadPrintSize sets it.
     */
    private int dpiOfPrintSize_ = 0;
    private String pageRange_ = null;        // page range
    private int bandHeight_ = 32;        // band height
    private Finishing finishing_ = null;     // finishing
    private int jpegQuality_ = JPEG_QUALITY_DEFAULT;          // jpeg quality

    @SuppressWarnings("unused")
    private RenderSettings() {
    }

    @Deprecated
    public RenderSettings(int dpiOfPrintSize, String pageRange) {
        this();
        // The dpi is only checked against the fixed list and no PrintSize is stored, so
        // getPrintSize returns null for objects built this way.
        loadDpiOfPrintSize(dpiOfPrintSize);
        loadPageRange(pageRange);
    }

    @Deprecated
    public RenderSettings(GenieDefine.OutputFormat outputFormat, int dpiOfPrintSize, String pageRange, int bandHeight) {
        this();
        loadOutputFormat(outputFormat);
        loadDpiOfPrintSize(dpiOfPrintSize);
        loadPageRange(pageRange);
        // For a non-raw format the bandHeight argument is ignored without validation, so even 7 is
        // accepted and band height stays 32.
        if (GenieDefine.isOutputRaw(outputFormat)) {
            loadBandHeight(bandHeight);
        }
    }

    @Deprecated
    public RenderSettings(GenieDefine.OutputFormat outputFormat, int dpiOfPrintSize, String pageRange, int bandHeight, Finishing finishingStatic) {
        this(outputFormat, dpiOfPrintSize, pageRange, bandHeight);
        loadFinishing(finishingStatic);
    }

    public RenderSettings(GenieDefine.OutputFormat outputFormat, PrintSize printSize, String pageRange, int bandHeight) {
        this();
        loadOutputFormat(outputFormat);
        loadPrintSize(printSize);
        loadPageRange(pageRange);
        if (GenieDefine.isOutputRaw(outputFormat)) {
            loadBandHeight(bandHeight);
        }
    }

    public RenderSettings(GenieDefine.OutputFormat outputFormat, PrintSize printSize, String pageRange, int bandHeight, int jpegQuality) {
        // Chaining validates format, print size, page range and band height before the quality.
        this(outputFormat, printSize, pageRange, bandHeight);
        loadJpegQuality(jpegQuality);
    }

    public RenderSettings(GenieDefine.OutputFormat outputFormat, PrintSize printSize, String pageRange, int bandHeight, Finishing finishing) {
        this(outputFormat, printSize, pageRange, bandHeight);
        loadFinishing(finishing);
    }

    public RenderSettings(GenieDefine.OutputFormat outputFormat, PrintSize printSize, String pageRange, int bandHeight, Finishing finishing, int jpegQuality) {
        // Quality is validated before finishing, so a bad quality throws first even when finishing
        // is null.
        this(outputFormat, printSize, pageRange, bandHeight, jpegQuality);
        loadFinishing(finishing);
    }

    public RenderSettings(PrintSize printSize, String pageRange) {
        // Output format keeps its OUTPUT_JPEG_YCbCr_888 default and band height stays 32.
        this();
        loadPrintSize(printSize);
        loadPageRange(pageRange);
    }

    public RenderSettings(PrintSize printSize, String pageRange, int jpegQuality) {
        this(printSize, pageRange);
        loadJpegQuality(jpegQuality);
    }

    private void loadBandHeight(int bandHeight) {
        if (! validListBandHeight_.contains(bandHeight)) {
            throw new IllegalArgumentException("Invalid band height");
        }
        this.bandHeight_ = bandHeight;
    }

    private void loadDpiOfPrintSize(int dpiOfPrintSize) {
        if (! validListDpiOfPrintSize_.contains(dpiOfPrintSize)) {
            throw new IllegalArgumentException("Invalid dpi of print size");
        }
        this.dpiOfPrintSize_ = dpiOfPrintSize;
    }

    private void loadFinishing(Finishing finishing) {
        if (finishing == null) {
            throw new IllegalArgumentException("Invalid finishing");
        }
        this.finishing_ = finishing;
    }

    private void loadJpegQuality(int jpegQuality) {
        // Both bounds are inclusive, so 0 and 100 pass and 101 throws.
        if (jpegQuality < JPEG_QUALITY_MIN || jpegQuality > JPEG_QUALITY_MAX) {
            throw new IllegalArgumentException("Invalid jpeg quality");
        }
        this.jpegQuality_ = jpegQuality;
    }

    private void loadOutputFormat(GenieDefine.OutputFormat outputFormat) {
        // Only null and OUTPUT_RAW_GRAY_8 are refused; every other format is stored.
        if (outputFormat == null || outputFormat == GenieDefine.OutputFormat.OUTPUT_RAW_GRAY_8) {
            throw new IllegalArgumentException("Invalid output format");
        }
        this.outputFormat_ = outputFormat;
    }

    private void loadPageRange(String pageRange) {
        // A null or empty string skips all checks and is stored as given.
        if (pageRange != null && !pageRange.equals("")) {

            // check whether page range is correct
            if (!Pattern.compile("^(\\d+)(-(\\d+))?(,(\\d+)(-(\\d+))?)*$").matcher(pageRange).find()) {
                throw new IllegalArgumentException("Invalid page range");
            }

            // check whether duplication range
            Matcher m = Pattern.compile("(\\d+)(-(\\d+))?").matcher(pageRange);
            // Walks the ranges left to right and requires each start to exceed the last end seen.
            // For "1-3,5,7-9" latestEnd goes 3, 5, 9; "3-5,4" fails because 4 <= 5, and "0" fails
            // because 0 <= the initial 0, so pages start at 1.
            int latestEnd = 0;
            int startPage = 0;
            int endPage = 0;
            while (m.find()) {
                try {
                    // Digit runs too large for an int, such as "99999999999", raise
                    // NumberFormatException and become the same IllegalArgumentException.
                    startPage = Integer.valueOf(m.group(1));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid page range");
                }
                if (startPage <= latestEnd) {
                    throw new IllegalArgumentException("Invalid page range");
                }
                boolean hasEnd = m.group(3) != null;
                if (hasEnd) {
                    try {
                        endPage = Integer.valueOf(m.group(3));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid page range");
                    }
                    // A reversed range such as "5-2" is refused; "4-4" passes.
                    if (startPage > endPage) {
                        throw new IllegalArgumentException("Invalid page range");
                    }
                    latestEnd = endPage;
                } else {
                    latestEnd = startPage;
                }
            }
        }
        this.pageRange_ = pageRange;
    }

    private void loadPrintSize(PrintSize printSize) {
        if (printSize == null) {
            throw new IllegalArgumentException("Invalid print size");
        }
        this.printSize_ = printSize;
        // The dpi comes from the PrintSize and is not checked against the fixed dpi list.
        this.dpiOfPrintSize_ = printSize.getDpiOfPrintSize();
    }

    /**
     * Get band height of output
     * @return the band height of output
     */
    public int getBandWidth() {
        return bandHeight_;
    }
    /**
     * Get dpi of print size of output paper
     * @return the dpi of print size of output paper
     */
    public int getDpiOfPrintSize() {
        return dpiOfPrintSize_;
    }
    /**
     * Get finishing type
     * @return the finishing type
     */
    public Finishing getFinishing() {
        return finishing_;
    }
    /**
     * Get jpeg quality
     * @return the jpeg quality
     */
    public int getJpegQuality() {
        return jpegQuality_;
    }
    /**
     * Get output format if from PDF to output data
     * @return the output format
     */
    public GenieDefine.OutputFormat getOutputFormat() {
        return outputFormat_;
    }

    /**
     * Get page range in PDF
     * @return the page range in PDF
     */
    public String getPageRange() {
        return pageRange_;
    }
    /**
     * Get print size, if from PDF to output data
     * @return the print size, if from PDF to output data
     */
    public PrintSize getPrintSize() {
        return printSize_;
    }
}
