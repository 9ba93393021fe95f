/*
 * Holds the displacement between two points, with its length and unit direction, and a 2D cross
 * product whose sign tells which way one direction turns into the next.
 */
package app.scan.correction.quad;

import android.graphics.PointF;

public class Vector {
    public final float dx;
    public final float dy;
    public final double length;
    public final double unitX;
    public final double unitY;
    
    public Vector(PointF start, PointF end) {
        dx = end.x - start.x;
        dy = end.y - start.y;
        length = Math.sqrt(dx * dx + dy * dy);
        // A zero-length vector gets the direction (1, 0) instead of NaN from dividing by zero.
        unitX = length > 0 ? dx / length : 1.0;
        unitY = length > 0 ? dy / length : 0.0;
    }
    
    public static float cross(Vector a, Vector b) {
        return a.dx * b.dy - a.dy * b.dx;
    }
}
