/*
 * Stand-in for the host's PDF engine: a Robolectric shadow of android.graphics.pdf.PdfRenderer.Page
 * (see ShadowPdfRenderer). Apache PDFBox gives the page size in points and draws the page into the
 * Bitmap's pixels. Only the members the app calls are here.
 */
package host.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    PDDocument document;
    int index;
    /** The page's size in points, width and height trading places on a page turned by a quarter. */
    int width;
    int height;

    /** Takes the document's page as the Android class does on opening it. */
    void open(PDDocument document, int index) {
        this.document = document;
        this.index = index;
        PDPage page = document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = Math.round(turned ? box.getHeight() : box.getWidth());
        height = Math.round(turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /**
     * Draws the page into the bitmap; parts the page does not paint come out clear, as they stay on
     * the fresh bitmap the app passes. The app passes no clip and no transform, which means the page
     * is scaled to fill the whole bitmap.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        int bitmapWidth = destination.getWidth();
        int bitmapHeight = destination.getHeight();
        BufferedImage image = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // PDFBox clears the page's area with the background first: a clear one leaves unpainted parts clear
        graphics.setBackground(new Color(0, 0, 0, 0));
        try {
            new PDFRenderer(document).renderPageToGraphics(index, graphics,
                    (float) bitmapWidth / width, (float) bitmapHeight / height);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, bitmapWidth, bitmapHeight, null, 0, bitmapWidth);
        destination.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
    }

    @Implementation
    protected void close() {
        // the document stays open until the renderer is closed
    }
}
