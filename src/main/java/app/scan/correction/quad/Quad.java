/*
 * Models a quadrilateral whose four corners are kept in one canonical order: index 0 starts the
 * edge that points most toward positive x, and the other corners follow around the outline. Each
 * constructor copies and orders its input through orderCorners and then derives the midpoints,
 * where entry i sits between corner i - 1 and corner i. clampTo changes the corners in place and
 * refreshes the midpoints the same way.
 */
package app.scan.correction.quad;

import android.graphics.PointF;

public class Quad {
    public final PointF[] corners;
    /**
     * Recomputed wherever corners change in this class; code that edits corners directly must call
     * computeMidpoints itself.
     */
    public PointF[] midpoints;
    
    /**
     * getCorner returns copies, so the new quad shares no points with sq.
     */
    public Quad(Quad sq) {
        corners = orderCorners(new PointF[] { sq.getCorner(0), sq.getCorner(1), sq.getCorner(2), sq.getCorner(3) });
        if (corners != null)
            midpoints = computeMidpoints(corners);
        if (corners != null)
            edgeLines(corners);
    }
    
    public Quad(PointF[] c) {
        corners = orderCorners(c);
        if (corners != null)
            midpoints = computeMidpoints(corners);
        if (corners != null)
            edgeLines(corners);
    }
    
    public Quad(PointF a, PointF b, PointF c, PointF d) {
        corners = orderCorners(new PointF[] { a, b, c, d });
        if (corners != null)
            midpoints = computeMidpoints(corners);
        if (corners != null)
            edgeLines(corners);
    }
    
    /**
     * An out-of-range index falls back to corner 0 instead of throwing. The returned point is a
     * copy, so editing it leaves the quad unchanged.
     */
    public PointF getCorner(int idx) {
        if (idx < 0 || idx >= corners.length)
            idx = 0;
        return new PointF(corners[idx].x, corners[idx].y);
    }
    
    /**
     * Clamps each coordinate separately and in place, and keeps the corner order. If xmin exceeds
     * xmax, the later check wins and x ends at xmax.
     */
    public static void clampTo(Quad quad, float xmin, float ymin, float xmax, float ymax) {
        if (quad == null)
            return;
        
        for (int i = 0; i < 4; ++i) {
            if (quad.corners[i].x < xmin)
                quad.corners[i].x = xmin;
            if (quad.corners[i].x > xmax)
                quad.corners[i].x = xmax;
            if (quad.corners[i].y < ymin)
                quad.corners[i].y = ymin;
            if (quad.corners[i].y > ymax)
                quad.corners[i].y = ymax;
        }
        if (quad.corners != null)
            quad.midpoints = computeMidpoints(quad.corners);
        if (quad.corners != null)
            edgeLines(quad.corners);
    }
    
    /* Copies the four corners into a consistent winding order, starting at the edge
     * whose direction has the largest x component. */
    public static PointF[] orderCorners(PointF[] corners) {
        // Stays four nulls when the input does not hold exactly four points.
        PointF[] result = new PointF[4];
        
        if (corners.length == 4) {
            // Works on copies, so the caller's points are not reordered or edited.
            PointF[] c = new PointF[] {
                    new PointF(corners[0].x, corners[0].y),
                    new PointF(corners[1].x, corners[1].y),
                    new PointF(corners[2].x, corners[2].y),
                    new PointF(corners[3].x, corners[3].y),
            };
            
            Vector a = new Vector(c[0], c[1]);
            Vector b = new Vector(c[0], c[2]);
            Vector d = new Vector(c[0], c[3]);
            if (a == null || b == null || d == null)
                return null;
            
            // Each dot product is the cosine of the angle, seen from c[0], between two of the
            // other corners. The smallest one marks the widest pair, which are c[0]'s neighbours,
            // and the remaining corner is opposite.
            double dotAB = a.unitX * b.unitX + a.unitY * b.unitY;
            double dotBD = b.unitX * d.unitX + b.unitY * d.unitY;
            double dotDA = d.unitX * a.unitX + d.unitY * a.unitY;
            // Here c[1] and c[2] are the neighbours, so c[2] and c[3] swap to put the opposite
            // corner at index 2. The same happens below when c[2] and c[3] are the neighbours. No
            // swap is needed when c[3] and c[1] are the neighbours.
            if (dotAB <= dotBD && dotAB <= dotDA) {
                PointF t = c[2];
                c[2] = c[3];
                c[3] = t;
            } else if (dotBD <= dotAB && dotBD <= dotDA) {
                PointF t = c[1];
                c[1] = c[2];
                c[2] = t;
            }
            
            Vector b1 = new Vector(c[1], c[0]);
            Vector b2 = new Vector(c[0], c[3]);
            float cross = b1 == null || b2 == null ? 0.0f : Vector.cross(b1, b2);
            // A positive cross product means the outline runs the other way, so swapping the two
            // neighbours of c[0] reverses it. For (0,0),(1,0),(1,1),(0,1) the cross of (-1,0) and
            // (0,1) is -1, so that order is kept.
            if (cross > 0) {
                PointF t = c[1];
                c[1] = c[3];
                c[3] = t;
            }
            
            double maxUnitX = -1.0;
            int start = 0;
            // Finds the edge whose direction points furthest toward +x; the strict comparison
            // keeps the first edge on ties. In the square example edge 0 has unitX 1, so the start
            // is 0.
            for (int i = 0; i < 4; ++i) {
                if (c[i] == null || c[(i + 1) % 4] == null)
                    return null;
                
                Vector e = new Vector(c[i], c[(i + 1) % 4]);
                if (maxUnitX < e.unitX) {
                    maxUnitX = e.unitX;
                    start = i;
                }
            }
            for (int i = 0; i < 4; ++i) {
                // This rotates the corners rather than reordering them, so the winding fixed above
                // is preserved.
                result[i] = c[(i + start) % 4];
            }
        }
        
        return result;
    }
    
    /**
     * Line i runs from corner i - 1 to corner i, matching midpoint i; an entry stays null when
     * either of its corners is null.
     */
    public static Line[] edgeLines(PointF[] corners) {
        Line[] result = new Line[4];
        if (corners.length == 4) {
            for (int i = 0; i < 4; ++i) {
                PointF a = corners[(i + 3) % 4];
                PointF b = corners[i];
                if (a != null && b != null)
                    result[i] = new Line(a, b);
            }
        }
        return result;
    }
    
    public static PointF[] computeMidpoints(PointF[] corners) {
        PointF[] result = new PointF[4];
        if (corners.length == 4) {
            for (int i = 0; i < 4; ++i) {
                // Index (i + 3) % 4 is the previous corner, so midpoints[0] lies between corners 3
                // and 0.
                float x = (corners[(i + 3) % 4].x + corners[i].x) / 2f;
                float y = (corners[(i + 3) % 4].y + corners[i].y) / 2f;
                result[i] = new PointF(x, y);
            }
        }
        return result;
    }
    
    /**
     * The quad counts as convex only when all four turns between consecutive sides have the same
     * strict sign. A zero cross product, from collinear sides or a missing corner, makes it return
     * false. For the unit square each cross is 1, so the result is true.
     */
    public static boolean isConvex(Quad quad) {
        Vector[] sides = new Vector[4];
        if (quad.corners[0] != null && quad.corners[1] != null)
            sides[0] = new Vector(quad.corners[0], quad.corners[1]);
        if (quad.corners[1] != null && quad.corners[2] != null)
            sides[1] = new Vector(quad.corners[1], quad.corners[2]);
        if (quad.corners[2] != null && quad.corners[3] != null)
            sides[2] = new Vector(quad.corners[2], quad.corners[3]);
        if (quad.corners[3] != null && quad.corners[0] != null)
            sides[3] = new Vector(quad.corners[3], quad.corners[0]);
        
        int numPositive = 0;
        int numNegative = 0;
        for (int i = 0; i < 4; ++i) {
            float cross = sides[i] != null && sides[(i + 1) % 4] != null
                    ? Vector.cross(sides[i], sides[(i + 1) % 4]) : 0.0f;
            if (cross > 0)
                ++numPositive;
            else if (cross < 0)
                ++numNegative;
        }
        return (numPositive == 4 || numNegative == 4);
    }
}
