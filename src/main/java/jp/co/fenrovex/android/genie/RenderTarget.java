/*
 * Wraps the PDF document a render works on; isPDFTarget is true exactly when the target was built
 * with a non-null document.
 */
package jp.co.fenrovex.android.genie;

import jp.co.fenrovex.android.genie.pdf.PDFDocument;

/**
 * 処理対象のファイル情報. Only PDF targets exist.
 */
public class RenderTarget {
    private final PDFDocument pdfDocument_;

    public RenderTarget(PDFDocument pdfDocument) {
        pdfDocument_ = pdfDocument;
    }

    public boolean isPDFTarget() {
        return pdfDocument_ != null;
    }

    public PDFDocument getPdfDocument() {
        return pdfDocument_;
    }
}
