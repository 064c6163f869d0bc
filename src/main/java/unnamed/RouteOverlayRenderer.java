package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.sollezo.map.Edge;
import com.sollezo.map.Vertex;
import com.sollezo.map.navigation.MapNavigationRouteView;
import com.sollezo.map.navigation.PathMath;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the route of a MapNavigationRouteView: the route line, the part of it that belongs to the
 * current step, and a point at each turn. Only edges with both ends on the floor of the current
 * step are drawn. Vertex coordinates are normalised (0 to 1), like the visible rect the reader
 * view reports, so the edges are clipped to that rect first and scaled to the view size after.
 */
public class RouteOverlayRenderer {

    private final MapNavigationRouteView routeView;
    private final PathMath pathMath = new PathMath();

    private Canvas canvas;
    private RectF visibleRect;
    private String floorUuid;
    private List<Edge> edges = new ArrayList<>();

    private final Path routePath = new Path();
    private final Path focusedPath = new Path();
    /**
     * End of the piece added last, in view pixels.
     */
    private float lastX, lastY;

    public RouteOverlayRenderer(MapNavigationRouteView routeView) {
        this.routeView = routeView;
    }

    /**
     * Takes the canvas and the part of the map that is on screen for this draw. A null rect means
     * the whole map. The floor is the one the current step ends on; without a step nothing is
     * drawn.
     */
    public void prepare(Canvas canvas, RectF visibleRect) {
        this.canvas = canvas;
        this.visibleRect = visibleRect != null ? visibleRect : new RectF(0f, 0f, 1f, 1f);

        Edge stepEdge = routeView.getCurrentStepEdge();
        floorUuid = (stepEdge != null && stepEdge.getDestination() != null) ? stepEdge.getDestination().getLocationUuid() : null;

        // The route may be replaced by the calculation thread while it is drawn, so a copy is
        // walked.
        List<Edge> navigationEdges = routeView.getNavigationEdges();
        edges = navigationEdges != null ? new ArrayList<>(navigationEdges) : new ArrayList<Edge>();
    }

    /**
     * Builds the visible part of the whole route on this floor, and the part of the current step.
     */
    public void buildRoutePath() {
        routePath.reset();
        focusedPath.reset();
        if (floorUuid == null) {
            return;
        }

        for (Edge edge : edges) {
            addEdgeToPath(routePath, edge);
        }

        List<Edge> focusedEdges = getFocusedEdges();
        for (int i = focusedEdges.size() - 1; i >= 0; i--) {
            addEdgeToPath(focusedPath, focusedEdges.get(i));
        }
    }

    public void drawStroke(Paint paint) {
        if (canvas != null && !routePath.isEmpty()) {
            canvas.drawPath(routePath, paint);
        }
    }

    public void drawRouteLine(Paint paint) {
        if (canvas != null && !routePath.isEmpty()) {
            canvas.drawPath(routePath, paint);
        }
    }

    public void drawFocusedRoute(Paint paint) {
        if (canvas != null && !focusedPath.isEmpty()) {
            canvas.drawPath(focusedPath, paint);
        }
    }

    /**
     * Marks every turn of the route on this floor. The origin and the destination get their own
     * markers from the route view, so the last vertex is left out.
     */
    public void drawPoints(Bitmap bitmap) {
        if (canvas == null || bitmap == null || floorUuid == null || edges.isEmpty()) {
            return;
        }
        List<Edge> stepEdges = routeView.getStepEdges();
        if (stepEdges == null) {
            return;
        }

        Vertex destination = edges.get(edges.size() - 1).getDestination();
        for (Edge stepEdge : new ArrayList<>(stepEdges)) {
            if (stepEdge == null || stepEdge.isPoint() || stepEdge.getDestination() == null) {
                continue;
            }
            Vertex turn = stepEdge.getDestination();
            if (!isOnFloor(turn) || isSameVertex(turn, destination)) {
                continue;
            }
            float x = parse(turn.getXNormalized());
            float y = parse(turn.getYNormalized());
            pathMath.setCoordinates(visibleRect, x, y, x, y);
            if (pathMath.isAnyPointInRect()) {
                canvas.drawBitmap(bitmap, x * routeView.getWidth() - bitmap.getWidth() / 2f, y * routeView.getHeight() - bitmap.getHeight() / 2f, null);
            }
        }
    }

    /**
     * The route edges walked by the current step: from the edge the step ends with back to the
     * one that leaves the step's start. A point step (overview, origin, a turn or the destination)
     * walks none.
     */
    private List<Edge> getFocusedEdges() {
        List<Edge> focused = new ArrayList<>();
        Edge stepEdge = routeView.getCurrentStepEdge();
        if (stepEdge == null || stepEdge.isPoint() || stepEdge.getSource() == null) {
            return focused;
        }

        int index = Math.min(stepEdge.getEdgeIndex(), edges.size() - 1);
        for (; index >= 0; index--) {
            Edge edge = edges.get(index);
            focused.add(edge);
            if (isSameVertex(edge.getSource(), stepEdge.getSource())) {
                break;
            }
        }
        return focused;
    }

    /**
     * Adds the part of the edge that lies in the visible rect, in view pixels. A piece that starts
     * where the last one ended continues it, so the dots of the route line run on without a gap.
     */
    private void addEdgeToPath(Path path, Edge edge) {
        if (edge == null || !isOnFloor(edge.getSource()) || !isOnFloor(edge.getDestination())) {
            return;
        }

        float ax = parse(edge.getSource().getXNormalized());
        float ay = parse(edge.getSource().getYNormalized());
        float bx = parse(edge.getDestination().getXNormalized());
        float by = parse(edge.getDestination().getYNormalized());

        pathMath.setCoordinates(visibleRect, ax, ay, bx, by);
        LineSegment segment;
        if (pathMath.isBothPointsInRect()) {
            segment = new LineSegment(new LinePoint(ax, ay), new LinePoint(bx, by));
        } else if (pathMath.isAnyPointInRect() || pathMath.isEdgeIntersecting()) {
            segment = pathMath.transformEdgeToScreen();
        } else {
            return;
        }

        float width = routeView.getWidth();
        float height = routeView.getHeight();
        float startX = segment.start.x * width;
        float startY = segment.start.y * height;
        if (path.isEmpty() || !isLastPoint(startX, startY)) {
            path.moveTo(startX, startY);
        }
        path.lineTo(segment.end.x * width, segment.end.y * height);
        lastX = segment.end.x * width;
        lastY = segment.end.y * height;
    }

    private boolean isLastPoint(float x, float y) {
        return Math.abs(lastX - x) < 0.5f && Math.abs(lastY - y) < 0.5f;
    }

    private boolean isOnFloor(Vertex vertex) {
        return vertex != null && floorUuid != null && floorUuid.equals(vertex.getLocationUuid());
    }

    private static boolean isSameVertex(Vertex a, Vertex b) {
        return a != null && b != null && a.getUuid() != null && a.getUuid().equalsIgnoreCase(b.getUuid());
    }

    private static float parse(String value) {
        return value != null ? Float.parseFloat(value) : 0f;
    }
}
