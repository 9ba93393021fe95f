/*
 * Represents a 2D line by its implicit equation and finds where two lines cross by Cramer's rule,
 * with tolerance checks for the degenerate cases.
 */
package app.scan.correction.quad;

import android.graphics.PointF;

/* Line representing ax + by + c = 0. */
public class Line {
    public final float coefA;  /* Coefficient of x */
    public final float coefB;  /* Coefficient of y */
    public final float coefC;  /* Constant */

    public Line(Line line) {
        this.coefA = line.coefA;
        this.coefB = line.coefB;
        this.coefC = line.coefC;
    }

    /**
     * Both points satisfy the equation: (0,0) and (2,0) give a = 0, b = -2, c = 0, which is the
     * line y = 0.
     */
    public Line(PointF p1, PointF p2) {
        this.coefA = p2.y - p1.y;
        this.coefB = p1.x - p2.x;
        this.coefC = p2.x * p1.y - p1.x * p2.y;
    }

    /* Returns (0, 0) for coincident lines and (MAX_VALUE, MAX_VALUE) for parallel ones. */
    public static PointF intersect(Line line1, Line line2) {
        float det  = line1.coefA * line2.coefB - line2.coefA * line1.coefB;
        float detX = line1.coefC * line2.coefB - line2.coefC * line1.coefB;
        float detY = line1.coefA * line2.coefC - line2.coefA * line1.coefC;
        float x = 0.0f;
        float y = 0.0f;
        // Both numerators near zero also covers two distinct lines through the origin, whose
        // crossing really is (0, 0).
        if (approxEquals(detX, 0.0) && approxEquals(detY, 0.0)) {
            x = y = 0.0f;
        } else if (approxEquals(det,  0.0)) {
            x = y = Float.MAX_VALUE;
        } else {
            // Solves ax + by = -c for both lines; the minus signs come from moving each constant
            // to the right-hand side.
            x = -detX / det;
            y = -detY / det;
        }
        return new PointF(x, y);
    }

    public static boolean approxEquals(double lhs, double rhs) {
        // The tolerance is applied to doubles built from float products, so only values extremely
        // close to zero count as equal.
        return Math.abs(lhs - rhs) <= 1e-15;
    }
}
