package unnamed;

/**
 * A point of a route line, in the coordinates PathMath clips in. A point found where an edge
 * crosses a side of the visible rect also carries its ratio: how far along the edge, from A (0)
 * to B (1), it lies. Points sort by that ratio, so a clipped segment keeps the edge's direction.
 */
public class LinePoint implements Comparable<LinePoint> {

    public float x;
    public float y;
    /**
     * Position along the edge the point was found on; 0 for a point that was not found on one.
     */
    public float ratio;

    public LinePoint(float x, float y) {
        this(x, y, 0f);
    }

    public LinePoint(float x, float y, float ratio) {
        this.x = x;
        this.y = y;
        this.ratio = ratio;
    }

    @Override
    public int compareTo(LinePoint other) {
        return Float.compare(ratio, other.ratio);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
