/*
 * Holder for one capture's revise settings: name, tag, image, paper mode, selection state, source
 * size, two corner-point arrays and four line lists, all public and mutable. Its one constructor
 * sets every field from its arguments and replaces the initial values. Arrays, lists and the
 * bitmap are kept as the same references, so later changes made by the caller show up here.
 */
package app.capture.revise;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.List;

import app.scan.correction.quad.Line;
import app.scan.types.PaperSize;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CEDECaptureTrapezoidReviseFragment;

public class ReviseCaptureData {

    // member values
    public String name = "";
    public String tag;

    public List<Line> edgeLines;
    public List<Line> cornerLines;
    public List<Line> fixedLines;
    public List<Line> extraLines;

    public PaperSize mode = PaperSize.AUTO;
    public CEDECaptureTrapezoidReviseFragment.SelectState selectState =
            CEDECaptureTrapezoidReviseFragment.SelectState.ALL_SELECT;

    /**
     * These are the source width and height as the caller gives them; nothing here checks them
     * against the bitmap.
     */
    public int sourceWidth;
    public int sourceHeight;

    public Bitmap bitmap = null;
    public PointF[] points = new PointF[4];
    public PointF[] revisePoints = new PointF[4];

    public ReviseCaptureData(String name,
                             Bitmap bitmap,
                             PaperSize mode,
                             CEDECaptureTrapezoidReviseFragment.SelectState selectState,
                             int sourceWidth,
                             int sourceHeight,
                             PointF[] points,
                             List<Line> edge,
                             List<Line> corner,
                             List<Line> fixed,
                             List<Line> extra,
                             PointF[] revisePoints,
                             String tag) {
        this.name = name;
        this.bitmap = bitmap;
        this.mode = mode;
        this.selectState = selectState;

        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;

        // The array is stored as passed, with no length check. The four-element size of the
        // default is not enforced, and null is accepted.
        this.points = points;
        this.edgeLines = edge;
        this.cornerLines = corner;
        this.fixedLines = fixed;
        this.extraLines = extra;
        this.revisePoints = revisePoints;

        this.tag = tag;
    }
}
