package unnamed;

/**
 * A straight piece of a route line from start to end, as PathMath returns it after clipping an
 * edge to the visible rect.
 */
public class LineSegment {

    public LinePoint start;
    public LinePoint end;

    public LineSegment(LinePoint start, LinePoint end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return start + " - " + end;
    }
}
