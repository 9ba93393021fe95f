/*
 * Lets the user drag the corners and edges of the document quad shown in the figure view, editing
 * the quad in image coordinates. A down event picks the handle nearest the touch and records its
 * offset from the finger. Later move, up, cancel and outside events move that corner or edge,
 * snapping an edge to a nearby candidate line when one is close enough. Each event rebuilds a
 * status in which bit 1 marks a non-convex quad and bit 2 a touch that jumped too far, and stores
 * it in the view's figureStatus. Releasing, cancelling or jumping too far ends the drag, clears
 * the tracker and posts the status to the revise fragment on the main thread.
 */
package app.capture.listeners;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.capture.revise.ReviseAllSelectResetTask;
import app.capture.revise.ReviseButtonEnableTask;
import app.image.ImageUtils;
import app.scan.correction.geometry.FitTransform;
import app.scan.correction.geometry.ScanFrame;
import app.scan.correction.quad.Line;
import app.scan.correction.quad.Quad;
import app.scan.correction.quad.Vector;

import java.util.List;

import jp.co.fenrovex.oip.android.ufoma.cms.capture.CNMLGSTFigureView;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CEDECaptureTrapezoidReviseFragment;

/**
 * Scanned document image touch listener.
 */
public class FigureTouchListener implements View.OnTouchListener {
    /**
     * The figure view whose quad is edited for trapezoid revision.
     */
    public final CNMLGSTFigureView figureView;

    /**
     * Instantiates a new Figure touch listener.
     *
     * @param figureView the figure view
     */
    public FigureTouchListener(final CNMLGSTFigureView figureView) {
        this.figureView = figureView;
    }

    /**
     * Every path returns true, so the listener consumes every event it receives, including a null
     * event and actions it does not handle.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        if (event == null) {
            return true;
        }
        // The touch point is in view coordinates, and each branch maps it into image coordinates
        // through the layout's FitTransform before comparing it with the quad.
        final PointF point = new PointF(event.getX(), event.getY());

        // Status bits: 1 = the quad is not convex, 2 = the touch moved too far from the grabbed point.
        int status = 0;
        // getAction() keeps the pointer index bits, so secondary-pointer down and up events match
        // none of these cases and fall to the default branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing the tracker first means a down event with no layout, transform or quad
                // leaves nothing grabbed, so the following move events return early.
                figureView.mMovingTracker = -1;
                if (figureView.figureLayout != null) {
                    // The stored status is read here so that a quad already flagged non-convex by
                    // bit 1 is not offered for edge dragging below.
                    status = figureView.figureStatus;
                    final FitTransform deviceTrans
                            = figureView.figureLayout.transform;
                    int index = -1;
                    // With no transform or quad there is nothing to hit-test, so the tracker stays
                    // at -1.
                    if (deviceTrans == null || figureView.figureLayout.quad == null) {
                        figureView.mMovingTracker = index;
                    } else {
                        PointF mapPoint = deviceTrans.mapPointToImage(point);
                        // Both grab radii are view lengths from ScanFrame converted to image
                        // units, so the hit areas follow on-screen size rather than image pixels.
                        float anchorRadius = deviceTrans.mapLengthToImage(
                                ScanFrame.paramM);
                        float actualThickness = deviceTrans.mapLengthToImage(
                                ScanFrame.paramN);
                        // Edge handles are skipped when status bit 1 marks the quad as non-convex,
                        // which leaves only the corners grabbable.
                        if (ImageUtils.isInnerIndex(index)
                                || (status & 1) != 0
                                || figureView.figureLayout.quad == null) {
                            index = -1;
                        } else {
                            // Edge handles 4 to 7 are tested first, and the nearest one strictly
                            // within actualThickness wins. For example, with a threshold of 20 and
                            // handles at distances 25, 12 and 8, the handle at 8 is selected.
                            double origDist = Double.MAX_VALUE;
                            Vector distVec;
                            double thicknessTmp;
                            double d;
                            for (int i = 4; i <= 7; i++) {
                                distVec = new Vector(
                                        ImageUtils.getCropPoint(i, figureView.figureLayout.quad),
                                        mapPoint);
                                thicknessTmp = distVec.length;
                                d = (double) actualThickness;
                                if (thicknessTmp < origDist && thicknessTmp < d) {
                                    index = i;
                                    origDist = thicknessTmp;
                                }
                            }
                        }
                        // Corners 0 to 3 are tried only when no edge handle was close enough, so
                        // an edge handle takes priority over a corner when the touch lies inside
                        // both radii.
                        if (index == -1 && figureView.figureLayout.quad != null) {
                            double originDistOut = Double.MAX_VALUE;
                            Vector distVecOut;
                            double distTemp;
                            double outDistOut;
                            for (int i = 0; i <= 3; i++) {
                                distVecOut = new Vector(
                                        ImageUtils.getCornerPoint(i, figureView.figureLayout.quad),
                                        mapPoint);
                                distTemp = distVecOut.length;
                                outDistOut = (double) anchorRadius;
                                if (distTemp < originDistOut && distTemp < outDistOut) {
                                    index = i;
                                    originDistOut = distTemp;
                                }
                            }
                        }
                        figureView.mMovingTracker = index;
                    }
                    // Reading the tracker back covers the branch where the transform or quad was
                    // missing and index kept -1.
                    index = figureView.mMovingTracker;
                    // origin holds the grabbed handle's offset from the finger in view units, and
                    // later events add it to the touch so the handle does not jump under the
                    // finger. For example, a handle at image (100, 50) and a touch mapped to (96,
                    // 52) give (4, -2) before conversion to view lengths. With no handle grabbed,
                    // origin stays (0, 0).
                    float coord0W = 0.0f;
                    float coord0H = 0.0f;
                    if (deviceTrans != null && figureView.figureLayout.quad != null) {
                        PointF mapPoint = deviceTrans.mapPointToImage(point);
                        float diffH = 0.0f;
                        float diffX = 0.0f;
                        PointF target2;
                        if (index != -1) {
                            target2 = ImageUtils.getPointOrNull(index,
                                    figureView.figureLayout.quad);
                            if (target2 != null) {
                                diffX = target2.x - mapPoint.x;
                                diffH = target2.y - mapPoint.y;
                            }
                        }
                        coord0W = deviceTrans.mapLengthToView(diffX);
                        coord0H = deviceTrans.mapLengthToView(diffH);
                    }
                    figureView.origin = new PointF(coord0W, coord0H);
                }
                // The select-reset task is posted only when a handle was grabbed. The receiver
                // must be a CEDECaptureTrapezoidReviseFragment, or the cast throws
                // ClassCastException.
                if (figureView.receiver != null && figureView.mMovingTracker != -1) {
                    final CEDECaptureTrapezoidReviseFragment fragment
                            = (CEDECaptureTrapezoidReviseFragment) figureView.receiver;
                    new Handler(Looper.getMainLooper()).post(new ReviseAllSelectResetTask(fragment));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Without a layout or a grabbed handle, these events change nothing and skip the
                // redraw.
                if (figureView.figureLayout == null) {
                    return true;
                }
                if (figureView.mMovingTracker == -1) {
                    return true;
                }
                // Adding the offset recorded on the down event makes the point follow the handle
                // position rather than the raw finger position.
                if (figureView.origin != null) {
                    point.x += figureView.origin.x;
                    point.y += figureView.origin.y;
                }
                // figureCols and figureRows bound the quad when it is clamped, using the rectangle
                // from (0, 0) to (cols, rows) in the same image units as mapPoint.
                final int deviceWidth = figureView.figureCols;
                final int deviceHeight = figureView.figureRows;
                final FitTransform trans
                        = figureView.figureLayout.transform;
                if (trans != null && figureView.figureLayout.quad != null) {
                    PointF mapPoint = trans.mapPointToImage(point);
                    final float anchorRadius = trans.mapLengthToImage(
                            ScanFrame.paramM);
                    final float actualThick = trans.mapLengthToImage(
                            ScanFrame.paramN);
                    // thickness is the snapping distance for candidate lines, which is 10 view
                    // units expressed in image units.
                    final float thickness = trans.mapLengthToImage(10);
                    // For a corner drag, the corner moves only if the new point is within
                    // anchorRadius of the corner's current position and not within anchorRadius of
                    // any other corner.
                    if (ImageUtils.isInnerIndex(
                            figureView.mMovingTracker)) {
                        boolean allOverlap = true;
                        final Quad tempQuad = figureView.figureLayout.quad;
                        if (tempQuad != null) {
                            final PointF orig = ImageUtils.getCornerPoint(
                                    figureView.mMovingTracker, tempQuad);
                            final Vector shortCheck = new Vector(mapPoint, orig);
                            // A point anchorRadius or more away from the corner in a single event
                            // leaves the corner in place and sets status 2, which ends the drag
                            // after this event.
                            if (shortCheck.length >= anchorRadius) {
                                allOverlap = false;
                                status = 2;
                            } else {
                                // allOverlap stays true only when no other corner lies within
                                // anchorRadius of the new point, which keeps two corners from
                                // collapsing onto each other.
                                for (int i = 0; i < 4; ++i) {
                                    if (i != figureView.mMovingTracker) {
                                        final Quad tempQuad2 = figureView.figureLayout.quad;
                                        if (tempQuad2 != null) {
                                            final PointF tempS = ImageUtils.getCornerPoint(i,
                                                    tempQuad2);
                                            final Vector s = new Vector(mapPoint, tempS);
                                            if (s.length < anchorRadius) {
                                                allOverlap = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            allOverlap = false;
                        }

                        if (allOverlap) {
                            final Quad quad = figureView.figureLayout.quad;
                            if (quad != null) {
                                final int cornerIndex = figureView.mMovingTracker;
                                // This bounds check keeps a grabbed index outside the corner array
                                // from writing into it.
                                if (cornerIndex >= 0
                                        && cornerIndex < quad.corners.length) {
                                    quad.corners[cornerIndex].x = mapPoint.x;
                                    quad.corners[cornerIndex].y = mapPoint.y;

                                    // Adjust midpoints, too.
                                    quad.midpoints = Quad.computeMidpoints(quad.corners);

                                    final PointF[] corners = quad.corners;
                                    if (corners != null) {
                                        Quad.edgeLines(corners);
                                    }
                                }
                                // Clamping keeps every corner inside the image bounds after the
                                // move.
                                Quad.clampTo(figureView.figureLayout.quad,
                                        0.0f, 0.0f, deviceWidth, deviceHeight);
                            }
                        }
                        final Quad qua = figureView.figureLayout.quad;
                        int stat = status;
                        // status started at 0 for this event, so bit 1 is recomputed from the
                        // edited quad on every event instead of being carried over.
                        if (qua != null && !Quad.isConvex(qua)) {
                            stat |= 1;
                        }
                        status = stat;
                    } else if (ImageUtils.isOuterIndex(figureView.mMovingTracker)) {
                        Line moveLine = null;
                        List<Line> lines;
                        if (figureView.mMovingTracker == 4) {
                            lines = figureView.figureLayout.lines;
                        } else if (figureView.mMovingTracker == 5) {
                            lines = figureView.figureLayout.horizontalLines;
                        } else if (figureView.mMovingTracker == 6) {
                            lines = figureView.figureLayout.verticalLines;
                        } else if (figureView.mMovingTracker == 7) {
                            lines = figureView.figureLayout.detectedLines;
                        } else {
                            lines = null;
                        }
                        float minDist = Float.MAX_VALUE;
                        if (lines != null) {
                            for (final Line l : lines) {
                                if (l != null) {
                                    float d = Float.MAX_VALUE;
                                    // The distance from a point to the line Ax + By + C = 0 is |Ax
                                    // + By + C| / sqrt(A² + B²). For example, A=3, B=4, C=-10 at
                                    // (5, 5) gives 25 / 5 = 5, while at (2, 1) the numerator is 0,
                                    // so d is 0. A line with A and B both near 0 keeps d at
                                    // Float.MAX_VALUE and is never chosen.
                                    final double r = Math.sqrt(l.coefA * l.coefA
                                            + l.coefB * l.coefB);
                                    final double m =
                                            Math.abs(l.coefA * mapPoint.x
                                                    + l.coefB * mapPoint.y + l.coefC);
                                    if (Line.approxEquals(m, 0.0)) {
                                        d = 0.0f;
                                    } else if (!Line.approxEquals(r, 0.0)) {
                                        d = (float) (m / r);
                                    }
                                    if (d < minDist) {
                                        minDist = d;
                                        moveLine = l;
                                    }
                                }
                            }
                        }
                        // When no line is closer than thickness, the edge is translated with the
                        // finger instead. The new line runs through pointNear and pointCross, both
                        // shifted by the same drag offset, so it keeps their direction.
                        if (moveLine == null || !(minDist < thickness)) {
                            final Quad tempQuad = figureView.figureLayout.quad;
                            PointF pointNear = null;
                            if (tempQuad != null) {
                                pointNear = ImageUtils.getRotatedPoint(
                                        figureView.mMovingTracker,
                                        tempQuad);
                            }
                            PointF pointCross = null;
                            final Quad tempQuad2 = figureView.figureLayout.quad;
                            if (tempQuad2 != null) {
                                // This branch runs only for outer indices, so index is always
                                // mMovingTracker, and index % 4 maps edge handles 4 to 7 onto
                                // corners 0 to 3.
                                final int index
                                        = ImageUtils.isOuterIndex(figureView.mMovingTracker)
                                        ? figureView.mMovingTracker : 4;
                                pointCross = tempQuad2.getCorner(index % 4);
                            }
                            PointF pointFar = null;
                            final Quad tempQuad3 = figureView.figureLayout.quad;
                            if (tempQuad3 != null) {
                                pointFar = ImageUtils.getCropPoint(figureView.mMovingTracker,
                                        tempQuad3);
                            }
                            if (pointFar != null) {
                                final Vector distV
                                        = new Vector(mapPoint, pointFar);
                                // Moving the handle 2 * actualThick or more from its current
                                // position in one event sets status 2 and cancels the edge move.
                                if (distV.length >= actualThick * 2.0f) {
                                    status = 2;
                                    moveLine = null;
                                } else {
                                    final float distX
                                            = mapPoint.x - pointFar.x;
                                    final float distY
                                            = mapPoint.y - pointFar.y;
                                    // Without both reference points no line can be built, so the
                                    // quad is left unchanged.
                                    if (pointNear == null || pointCross == null) {
                                        moveLine = null;
                                    } else {
                                        moveLine = new Line(new PointF(pointNear.x + distX,
                                                pointNear.y + distY),
                                                new PointF(pointCross.x + distX,
                                                        pointCross.y + distY));
                                    }
                                }
                            } else {
                                moveLine = null;
                            }
                        }
                        if (moveLine != null) {
                            final Quad quad = figureView.figureLayout.quad;
                            if (quad != null) {
                                // Starting from the current corners means only the two corners of
                                // the dragged edge are replaced below.
                                final PointF[] movePts = {quad.getCorner(0),
                                        quad.getCorner(1),
                                        quad.getCorner(2),
                                        quad.getCorner(3)};
                                final int cornerNext = figureView.mMovingTracker;
                                // Neighbouring edges wrap within 4 to 7. For handle 4, indexPrev
                                // is 7 and indexNext is 5; for handle 7, they are 6 and 4.
                                final int indexPrev = ((cornerNext + 4) - 1) % 4 + 4;
                                final int indexNext = (cornerNext + 1) % 4 + 4;
                                final Line lPrev
                                        = ImageUtils.getPointPair(
                                        indexPrev, quad);
                                final Line lNext
                                        = ImageUtils.getPointPair(
                                        indexNext, quad);
                                // The moved line is intersected with both neighbouring edges to
                                // find the dragged edge's new end corners.
                                final PointF p1
                                        = Line.intersect(moveLine, lPrev);
                                final PointF p2
                                        = Line.intersect(moveLine, lNext);
                                // Edge handle t therefore owns corners (t - 1) % 4 and t % 4. For
                                // handle 5, corners 0 and 1 are replaced and corners 2 and 3 are
                                // kept.
                                movePts[indexPrev % 4] = p1;
                                movePts[figureView.mMovingTracker % 4] = p2;
                                final Quad moveQuad
                                        = new Quad(movePts);
                                Quad.clampTo(moveQuad,
                                        0.0f, 0.0f, deviceWidth, deviceHeight);
                                // The clamped candidate is rejected if any side is shorter than
                                // anchorRadius, so an edge cannot be squeezed against the opposite
                                // edge. The current quad is then kept.
                                boolean overlap = true;
                                for (int i = 0; i < 4; ++i) {
                                    final PointF orig
                                            = moveQuad.corners[i];
                                    final PointF dest
                                            = moveQuad.corners[(i + 1) % 4];
                                    if (orig != null && dest != null) {
                                        if (new Vector(orig, dest).length < anchorRadius) {
                                            overlap = false;
                                            break;
                                        }
                                    }
                                }
                                if (overlap) {
                                    figureView.figureLayout.quad = moveQuad;
                                }
                            }
                        }
                        final Quad qua = figureView.figureLayout.quad;
                        int stat = status;
                        // As with corners, bit 1 reflects whether the quad is convex after this
                        // event's edit.
                        if (qua != null && !Quad.isConvex(qua)) {
                            stat |= 1;
                        }
                        status = stat;
                    }
                }
                // A move event without bit 2 stops here with only a redraw, which keeps the drag
                // alive. Up, cancel and outside events, and any event with bit 2 set, fall through
                // to finish the drag.
                figureView.figureStatus = status;
                if ((figureView.figureStatus & 2) == 0
                        && event.getAction() == MotionEvent.ACTION_MOVE) {
                    break;
                }
                status = figureView.figureStatus;
                final Quad quad2 = figureView.figureLayout.quad;
                if (quad2 != null) {
                    // For a quad flagged non-convex, the four edge vectors are walked in order,
                    // and the cross products of consecutive edges are counted by sign.
                    if ((status & 1) != 0) {
                        final Vector[] vectors = new Vector[4];
                        final PointF[] tempPts = quad2.corners;
                        final PointF start1 = tempPts[0];
                        final PointF end1 = tempPts[1];
                        if (start1 != null && end1 != null) {
                            vectors[0] = new Vector(start1, end1);
                        }
                        final PointF start2 = tempPts[1];
                        final PointF end2 = tempPts[2];
                        if (start2 != null && end2 != null) {
                            vectors[1] = new Vector(start2, end2);
                        }
                        final PointF start3 = tempPts[2];
                        final PointF end3 = tempPts[3];
                        if (start3 != null && end3 != null) {
                            vectors[2] = new Vector(start3, end3);
                        }
                        final PointF start4 = tempPts[3];
                        final PointF end4 = tempPts[0];
                        if (start4 != null && end4 != null) {
                            vectors[3] = new Vector(start4, end4);
                        }

                        int posi = 0;
                        int cond = 0;
                        for (int i = 0; i < 4; ++i) {
                            final Vector now = vectors[i];
                            final Vector next = vectors[(i + 1) % 4];
                            float type = 0.0f;
                            if (now != null && next != null) {
                                type = Vector.cross(now, next);
                            }
                            if (type > 0.0f) {
                                ++posi;
                            } else if (type < 0.0f) {
                                ++cond;
                            }
                        }

                        // Equal counts, such as two positive against two negative, rebuild the
                        // quad through the Quad copy constructor and clear bit 1 if the result
                        // passes isConvex. Counts of three against one leave the quad and bit 1
                        // unchanged.
                        if (posi == cond) {
                            if (figureView.figureLayout.quad != null) {
                                figureView.figureLayout.quad = new Quad(
                                        figureView.figureLayout.quad);
                            }
                            if (figureView.figureLayout.quad != null &&
                                    Quad.isConvex(figureView.figureLayout.quad)) {
                                status &= ~1;
                            }
                        }
                    } else {
                        // A quad already flagged convex is also replaced by a new Quad built from
                        // it at the end of each drag.
                        figureView.figureLayout.quad = new Quad(quad2);
                    }
                }

                figureView.figureStatus = status;
                // Set moving tracker as -1 to stop panning.
                figureView.mMovingTracker = -1;
                // Pass the new status to the fragment on the main thread.
                if (figureView.receiver != null) {
                    final CEDECaptureTrapezoidReviseFragment fragment
                            = (CEDECaptureTrapezoidReviseFragment) figureView.receiver;
                    // The status posted is the one just stored, so the fragment receives bit 1 for
                    // a non-convex quad and bit 2 for a rejected jump.
                    new Handler(Looper.getMainLooper()).post(
                            new ReviseButtonEnableTask(fragment, figureView.figureStatus));
                }
                break;
            default:
                // Other actions are consumed without a redraw.
                return true;
        }
        // This is reached after a down event and after each handled move or finished drag, so the
        // view redraws the quad in its new state.
        figureView.invalidate();
        return true;
    }
}
