/*
 * Geometry for navigation edges. Static helpers work on graph edges, reading the vertices'
 * normalized coordinate strings, to give the turn angle between consecutive edges and an edge's
 * length. An instance holds one rectangle and one segment from A to B, and every instance method
 * reads that shared state, so setCoordinates must run first. isEdgeIntersecting first checks that
 * the segment's x and y ranges overlap the rectangle's, then rejects lines that leave all four
 * corners on one side. transformEdgeToScreen clips the segment to the rectangle: it intersects the
 * segment with each side and builds the result from the hits.
 */
package com.sollezo.map.navigation;

import android.graphics.RectF;

import com.sollezo.map.Edge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Range;

import unnamed.LinePoint;
import unnamed.LineSegment;

/**
 * Helper class for various math on paths on the android device.
 */
public class PathMath {

    /**
     * State shared by the instance methods; rect stays null until setCoordinates runs, so earlier
     * calls throw NullPointerException on its fields.
     */
    private RectF rect;
    private float pointAX, pointAY, pointBX, pointBY;

    // returns true if the angle between two consecutive edges is larger than 25 degrees
    public static boolean isDirectionChange(Edge edgeA, Edge edgeB) {
        // path is a little too close and will be concider straight
        return Math.abs(getAngle(edgeA, edgeB)) > 25.0;
    }

    /**
     * Signed turn in degrees from edge A's direction to the direction from A's destination to B's
     * destination. B's source is never read, so the edges are assumed to meet at A's destination.
     * Example: A runs from (0,0) to (1,0) and B ends at (1,1); θ1 = 0 and θ2 = atan2(1,0) = π/2,
     * giving 90. A coordinate string that is not a number makes parseDouble throw
     * NumberFormatException.
     */
    public static double getAngle(Edge edgeA, Edge edgeB) {
        double ax = Double.parseDouble(edgeA.getSource().getXNormalized());
        double ay = Double.parseDouble(edgeA.getSource().getYNormalized());
        double bx = Double.parseDouble(edgeA.getDestination().getXNormalized());
        double by = Double.parseDouble(edgeA.getDestination().getYNormalized());
        double cx = Double.parseDouble(edgeB.getDestination().getXNormalized());
        double cy = Double.parseDouble(edgeB.getDestination().getYNormalized());

        // Direction 1
        double θ1 = Math.atan2((by - ay), (bx - ax));

        // Direction 2
        double θ2 = Math.atan2((cy - by), (cx - bx));

        // Angular Difference
        double θ = θ2 - θ1;

        // in radians - keep angle range bounded between -pi and pi
        if (θ >= Math.PI) {
            // Wrapping keeps the difference in [-π, π). Example: θ1 = 170° and θ2 = -170° give
            // -340°, which is ≤ -π, so 2π is added and the result is 20°. An exact U-turn of π
            // becomes -π.
            θ = θ - (2 * Math.PI);
        } else if (θ <= -Math.PI) {
            θ = θ + (2 * Math.PI);
        }
        // The factor is 180/π, so the result is in degrees within [-180, 180).
        return θ * 57.29577951308232;
    }

    /**
     * Euclidean length in the same normalized units as the coordinates; an edge from (0,0) to
     * (3,4) gives 5.
     */
    public static double calculateDistance(Edge edge) {
        double aX = Double.parseDouble(edge.getSource().getXNormalized());
        double aY = Double.parseDouble(edge.getSource().getYNormalized());
        double bX = Double.parseDouble(edge.getDestination().getXNormalized());
        double bY = Double.parseDouble(edge.getDestination().getYNormalized());

        return Math.sqrt(Math.pow((bX - aX), 2) + Math.pow((bY - aY), 2));
    }


    /**
     * Only the RectF reference is stored, so later changes to that object affect later checks.
     */
    public void setCoordinates(RectF rect, float pointAX, float pointAY, float pointBX, float pointBY) {
        this.rect = rect;
        this.pointAX = pointAX;
        this.pointAY = pointAY;
        this.pointBX = pointBX;
        this.pointBY = pointBY;
    }

    /**
     * Range.between orders its two arguments, so swapping A and B changes nothing, and touching
     * ranges count as overlapping. Overlapping ranges alone are a bounding-box test. Example: with
     * a rect of 0..10 on both axes, the segment (9,-5)–(15,1) overlaps on both axes, but its line
     * y = x - 14 passes below every corner, so the side test rejects it.
     */
    public boolean isEdgeIntersecting() {
        Range<Float> rectRangeX = Range.between(rect.left, rect.right);
        Range<Float> rectRangeY = Range.between(rect.top, rect.bottom);

        Range<Float> pointRangeX = Range.between(pointAX, pointBX);
        Range<Float> pointRangeY = Range.between(pointAY, pointBY);

        boolean isOverlapedX = rectRangeX.isOverlappedBy(pointRangeX);
        boolean isOverlapedY = rectRangeY.isOverlappedBy(pointRangeY);

        // A zero-length segment gives 0 for every corner, which counts as one side, so such a
        // segment never intersects.
        return isOverlapedX && isOverlapedY && !isRectOnOneSideOfLine();
    }

    /** Returns true if the four corners of the rectangle are all on the same side of the line. */
    private boolean isRectOnOneSideOfLine() {
        float leftX = rect.left, topY = rect.top, rightX = rect.right, bottomY = rect.bottom;

        float cornerOneSide = sideOfLine(leftX, topY);
        float cornerTwoSide = sideOfLine(rightX, topY);
        float cornerThreeSide = sideOfLine(rightX, bottomY);
        float cornerFourSide = sideOfLine(leftX, bottomY);

        List<Float> cornerSides = new ArrayList<>();

        cornerSides.add(cornerOneSide);
        cornerSides.add(cornerTwoSide);
        cornerSides.add(cornerThreeSide);
        cornerSides.add(cornerFourSide);

        // A corner lying exactly on the line gets 0 while the others get ±1, so a line that only
        // grazes a corner still counts as crossing.
        return allValuesEqual(cornerSides);
    }

    /**
     * Algorithm based on sign of cross product of vector from A to B and vector from A to P.
     * Returns -1 or 1 for the two different sides of the line, 0 if the point is on the line.
     */
    private float sideOfLine(float pointPX, float pointPY) {
        // Example: A(0,0), B(1,0), P(0,1) gives 1·1 - 0·0 = 1, and P(0,-1) gives -1.
        return Math.signum(((pointBX - pointAX) * (pointPY - pointAY) - (pointBY - pointAY) * (pointPX - pointAX)));
    }

    /**
     * Each value is compared with its predecessor; equal neighbours throughout imply all values
     * are equal. An empty list returns true.
     */
    private boolean allValuesEqual(List<Float> values){
        boolean allEqual = true; Float valueToCompare = null;
        for (Float value : values) {
            if (valueToCompare == null) {
                valueToCompare = value;
            }
            if (!value.equals(valueToCompare)) {
                allEqual = false;
            }
            valueToCompare = value;
        }

        return allEqual;
    }


    public boolean isAnyPointInRect() {
        return isPointAInRect() || isPointBInRect();
    }

    public boolean isBothPointsInRect() {
        return isPointAInRect() && isPointBInRect();
    }

    public boolean isPointAInRect() {
        return isPointInsideRect(pointAX, pointAY);
    }

    public boolean isPointBInRect() {
        return isPointInsideRect(pointBX, pointBY);
    }

    /**
     * The bounds are strict, so points on the border count as outside. It expects left < right and
     * top < bottom; with reversed bounds it is always false.
     */
    private boolean isPointInsideRect(float x, float y) {
        return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
    }

    /**
     * The sides are built by walking the corners in turn: bottom-left to top-left, then top-right,
     * then bottom-right, and back to bottom-left. Each side's intersection is null when there is
     * no hit. A segment through a corner hits both sides that meet there.
     */
    public LineSegment transformEdgeToScreen() {
        LinePoint edgePointA = new LinePoint(pointAX, pointAY);
        LinePoint edgePointB = new LinePoint(pointBX, pointBY);

        LineSegment lineSegment = new LineSegment(edgePointA, edgePointB);

        LinePoint rectXAxisHigh = new LinePoint(rect.left, rect.bottom);
        LinePoint rectYAxisLow = new LinePoint(rect.left, rect.top);
        LinePoint rectXAxixLow = new LinePoint(rect.right, rect.top);
        LinePoint rectYAxisHigh = new LinePoint(rect.right, rect.bottom);

        LineSegment leftSide = new LineSegment(rectXAxisHigh, rectYAxisLow);
        LineSegment topSide = new LineSegment(rectYAxisLow, rectXAxixLow);
        LineSegment rightSide = new LineSegment(rectXAxixLow, rectYAxisHigh);
        LineSegment bottomSide = new LineSegment(rectYAxisHigh, rectXAxisHigh);

        LinePoint[] intersectionPoints = new LinePoint[4];

        intersectionPoints[0] = intersectSegments(lineSegment, leftSide);
        intersectionPoints[1] = intersectSegments(lineSegment, topSide);
        intersectionPoints[2] = intersectSegments(lineSegment, rightSide);
        intersectionPoints[3] = intersectSegments(lineSegment, bottomSide);

        return selectClippedSegment(intersectionPoints, edgePointA, edgePointB);

    }

    /**
     * Nulls are dropped and the hits are sorted with LinePoint's own ordering. Two hits mean the
     * edge crosses the rectangle, so the result spans them. One hit means one endpoint is inside;
     * the result keeps that endpoint plus the hit, and isPointAInRect picks which endpoint. Zero,
     * three or four hits return the edge unchanged.
     */
    private LineSegment selectClippedSegment(LinePoint[] intersectionPoints, LinePoint edgePointA, LinePoint edgePointB) {
        List<LinePoint> intersectionPointList = new ArrayList<>(Arrays.asList(intersectionPoints));
        intersectionPointList.removeAll(Collections.singleton(null));
        Collections.sort(intersectionPointList);

        if (intersectionPointList.size() == 2) {
            return new LineSegment(intersectionPointList.get(0), intersectionPointList.get(1));
        } else if (intersectionPointList.size() == 1) {
            if (isPointAInRect()) {
                return new LineSegment (edgePointA, intersectionPointList.get(0));
            } else {
                return new LineSegment (intersectionPointList.get(0), edgePointB);
            }
        } else {
            return new LineSegment(edgePointA, edgePointB);
        }
    }

    /**
     * First the infinite lines are intersected, giving null if they are parallel. The point is
     * kept only if its parameter along both segments lies in [0,1]. The parameter along the edge
     * travels with the returned point.
     */
    private LinePoint intersectSegments(LineSegment line, LineSegment rectSide) {
        Float x = lineIntersectionX(line.start.x, line.start.y, line.end.x, line.end.y, rectSide.start.x, rectSide.start.y, rectSide.end.x, rectSide.end.y);
        Float y = lineIntersectionY(line.start.x, line.start.y, line.end.x, line.end.y, rectSide.start.x, rectSide.start.y, rectSide.end.x, rectSide.end.y);

        if (x != null && y != null) {
            float x1Ratio = computeIntersectionParam(x, y, line);
            float x2Ratio = computeIntersectionParam(x, y, rectSide);
            if (0 <= x1Ratio && x1Ratio <= 1 && 0 <= x2Ratio && x2Ratio <= 1) {
                return new LinePoint(x, y, x1Ratio);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /** Computes the point intersection parameter along the given segment. Assumes point is on the segment. */
    private float computeIntersectionParam(float x, float y, LineSegment segment) {
        // For a vertical segment the x difference is near zero, so y is used instead. Example: the
        // side (0,10)–(0,0) at y = 4 gives (4-10)/(0-10) = 0.6.
        if (nearlyEqual(segment.start.x, segment.end.x)) {
            return interpolationRatio(y, segment.start.y, segment.end.y);
        } else {
            return interpolationRatio(x, segment.start.x, segment.end.x);
        }
    }

    /**
     * Determinant formula for where the line through points 1 and 2 meets the line through points
     * 3 and 4. A zero denominator means the lines are parallel or coincident. Example: (0,0)–(2,2)
     * against (0,2)–(2,0) gives numerator -8 and denominator -8, so x = 1.
     */
    private Float lineIntersectionX(float x1,float y1,float x2,float y2, float x3,float y3,float x4,float y4) {
        float numerator = (x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4);
        float denominator = (x1 - x2)*(y3 - y4) - (y1 - y2)*(x3 - x4);
        return (denominator != 0) ? numerator / denominator : null;
    }

    /**
     * This uses the same denominator as the x formula; the same example gives numerator -8, so y =
     * 1.
     */
    private Float lineIntersectionY(float x1,float y1,float x2,float y2, float x3,float y3,float x4,float y4) {
        float numerator = (x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4);
        float denominator = (x1 - x2)*(y3 - y4) - (y1 - y2)*(x3 - x4);
        return (denominator != 0) ? numerator / denominator : null;
    }

    /**
     * Absolute tolerance in coordinate units, not relative to the values' size.
     */
    private boolean nearlyEqual(Float x, Float y) {
        Float EPSILON = 0.0005f;
        return Math.abs(x - y) < EPSILON;
    }

    /** Returns the ratio of the distance from start to x to the distance from start to end */
    private float interpolationRatio(float x, float start, float end) {
        // If start equals end, the result is infinite or NaN, which fails the [0,1] test in
        // intersectSegments, so no point is returned.
        return (x - start) / (end - start);
    }
}
