package app.service.model;

/**
 * One page handed to CNMLPDFCreator.addPage: the JPEG file and how it is placed on the page.
 * addPage rejects flags other than 0, a colorMode outside 0-3, copies of 0 or less, an
 * orientation other than 0/1 and scales of mixed sign; the defaults pass those checks.
 */
public class PageSettings {
    /** JPEG file of the page. */
    public String filePath = null;

    public int flags = 0;

    public int colorMode = 0;

    public int copies = 1;

    /** 0 portrait, 1 landscape. */
    public int orientation = 0;

    /** Both greater than 0, or both 0 or less (no scaling). */
    public float scaleX = 0;

    public float scaleY = 0;

    /** 0 color, 1 gray. */
    public int colorType = 0;

    /** 0 JPEG. */
    public int jpegType = 0;

    /** 0, 1, 2, 3 for 0, 90, 180, 270 degrees. */
    public int rotation = 0;

    /** Resolution of the image; drawing size in points is pixels / dpi * 72. */
    public int dpi = 0;

    /** Page size in points; 0 or less takes the image size. */
    public double pageWidth = 0;

    public double pageHeight = 0;
}
