package app.scan.correction.geometry;

import android.graphics.Rect;

import java.util.List;

import app.scan.correction.quad.Line;
import app.scan.correction.quad.Quad;

/**
 * The param fields are static, so every ScanFrame shares them. quad and lines are set per frame.
 */
public class ScanFrame {
    
    public Quad quad;
    
    /* Transform between the image and the view. */
    public FitTransform transform;
    public final Rect bounds = new Rect();
    
    // Set by CNMLGSTFigureView before drawing: density scale, ring width, inner / centre / edge
    // handle radii, corner and edge touch extents.
    public static float paramH;
    public static float paramI;
    public static float paramJ;
    public static float paramK;
    public static float paramL;
    public static float paramM;
    public static float paramN;
    
    public List<Line> lines;
    public List<Line> verticalLines;
    public List<Line> horizontalLines;
    
    public List<Line> detectedLines;
    
}
