/*
 * Draws a computed walking route over a map page and steps the user through it one instruction at
 * a time. Callers set the two ends with setStartNode and setEndNode, then call preCalculatePath.
 * That method either asks MapNavigationManager for the shortest path or, while switching, reverses
 * the current route in place, and it then condenses the edges into step edges. The step index
 * (currentStep) and the edge position (currentPosition) move together: each step move copies that
 * step's edge index into currentPosition. onDraw and getNavigationStep read both to place markers
 * and to pick the instruction text and icon. A non-empty favorites list changes only how next and
 * previous availability is reported.
 */
package com.sollezo.map.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.view.View;

import com.artifex.mupdf.ReaderView;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.map.Edge;
import com.sollezo.map.MapUtils;
import com.sollezo.map.Vertex;
import com.sollezo.utils.TimeWatch;
import com.sollezo.utils.Utils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.RouteOverlayRenderer;

/**
 * Custom View that is redrawn through invalidate or postInvalidate whenever the route or the step
 * changes; setReaderView must be called before the first draw that has route edges.
 */
@Instrumented
public class MapNavigationRouteView extends View {

    /**
     * Ordered route edges between the two ends, with each edge's source facing the start once
     * orientEdgesForward has run. It is null until setStartNode, setEndNode or calculateRoute
     * assigns a list.
     */
    private List<Edge> navigationEdges;
    /**
     * Condensed instruction steps built from navigationEdges by buildStepEdges; each step records
     * the navigationEdges index it corresponds to.
     */
    private List<Edge> stepEdges;
    private Vertex startVertex, endVertex;
    private Context context;

    private Bitmap generalPointBitmap, currentPointBitmap, originPointBitmap, destinationPointBitmap;
    private Paint routePaint, strokePaint, focusPaint;
    /**
     * Booth location uuids for a multi-stop favorites tour; null or empty turns favorites
     * navigation off.
     */
    private ArrayList<String> favoriteNavigationBoothLocations;
    /**
     * Index of the current stop within favoriteNavigationBoothLocations; only changed from outside
     * this view.
     */
    private int currentFavoriteNavigationPosition;

    /**
     * currentStep indexes stepEdges and currentPosition indexes navigationEdges;
     * setCurrentPosition replaces out-of-range positions with 0.
     */
    private int currentStep, currentPosition;
    private String startBoothLocation, endBoothLocation;

    /**
     * Renders the route layers; drawRoute calls it in a fixed order on each draw.
     */
    private RouteOverlayRenderer overlayRenderer;
    private ReaderView readerView;
    /**
     * Last size reported by onSizeChanged; drawMarker multiplies normalized vertex coordinates by
     * these to get pixels.
     */
    private int viewWidth, viewHeight;
    /**
     * Direction suffixes returned by getTurnDirection. getNavigationStep prefixes them with
     * "map_step_turn_" to form both the text key and the drawable field name, so "left" gives
     * map_step_turn_left.
     */
    final String directionStraight = "straight";
    final String directionSlightLeft = "slight_left";
    final String directionLeft = "left";
    final String directionSharpLeft = "sharp_left";
    final String directionSlightRight = "slight_right";
    final String directionRight = "right";
    final String directionSharpRight = "sharp_right";

    /**
     * Set by calculateRoute when the route comes out empty; cleared at the start of every
     * calculation.
     */
    public boolean routeNotFound = false;
    /**
     * While true, preCalculatePath reverses the existing route instead of recomputing it.
     * setStartNode and setEndNode also keep the current edge list, and reset skips zeroing the
     * step and position.
     */
    private boolean switching = false;

    /**
     * The context is stored before the paints are built because dpToPixels reads it.
     * initFocusPaint copies routePaint, so initRoutePaint must run first.
     */
    public MapNavigationRouteView(Context context) {
        super(context);
        this.currentFavoriteNavigationPosition = 0;

        this.context = context;
        initRoutePaint();
        initFocusPaint();
        initStrokePaint();
        loadBitmaps();
        overlayRenderer = new RouteOverlayRenderer(this);
    }

    /**
     * Stores the new size before drawing so that marker positions scale with the view.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        this.viewWidth = width;
        this.viewHeight = height;
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    /**
     * Draws the route, then the markers on top of it. The current-point marker is drawn only past
     * step 0 when the current step is a point. The destination marker uses the last edge's
     * destination and the origin marker uses the first edge's source, and the origin is drawn
     * last. drawMarker hides any marker whose floor differs from the current step's floor.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setMapRouteEdgesList(canvas);
        if (navigationEdges != null && navigationEdges.size() > 0) {
            if (getCurrentStep() != 0 && getCurrentStepEdge() != null && getCurrentStepEdge().isPoint()) {
                drawMarker(canvas, getCurrentEdge(), currentPointBitmap, true);
            }
            drawMarker(canvas, navigationEdges.get(navigationEdges.size() - 1), destinationPointBitmap, true);
            drawMarker(canvas, navigationEdges.get(0), originPointBitmap, false);
        }
    }

    /**
     * Builds the route edges and the navigation steps between the start and end vertex.
     * When switching, the existing route is reversed instead of being calculated again.
     */
    public void preCalculatePath() {
        // Does nothing until both ends are set; stepEdges then keeps its previous value.
        if (startVertex != null && endVertex != null) {
            if (isSwitching() && navigationEdges != null && navigationEdges.size() > 0) {
                // Reverses the list and swaps each edge's endpoints on the Edge objects
                // themselves. For example, A→B, B→C becomes C→B, B→A.
                Collections.reverse(navigationEdges);
                for (Edge edge : navigationEdges) {
                    Vertex temp = edge.getDestination();
                    edge.destination = edge.getSource();
                    edge.source = temp;
                }
            } else {
                calculateRoute();
            }
            // Steps are rebuilt in both branches because turn points and edge indexes change with
            // the route's direction.
            stepEdges = buildStepEdges();
        }
    }

    public void setIsSwitching(boolean value) {
        switching = value;
    }

    /**
     * Clears both ends and the route. The step and position are zeroed only when not switching.
     */
    public void reset() {
        clearEndVertex();
        clearStartVertex();
        setMapRouteEdgesList(null);
        endVertex = null;
        startVertex = null;

        if (navigationEdges != null) {
            // clear() empties the same list object rather than replacing it, so a list obtained
            // earlier from getNavigationEdges becomes empty too.
            navigationEdges.clear();
        }

        if (!isSwitching()) {
            setCurrentPosition(0);
            currentStep = 0;
        }
        invalidate();
    }

    /**
     * Resets the step and position to 0. When not switching, it also swaps in an empty route so
     * nothing is drawn until preCalculatePath runs.
     */
    public void setStartNode(Vertex startVertex, String boothLocationUuid) {
        setCurrentPosition(0);
        currentStep = 0;
        if (!switching) {
            setNavigationEdges(new ArrayList<Edge>());
        }
        setStartBoothLocation(boothLocationUuid);
        this.startVertex = startVertex;
        setStartVertex(this.startVertex);
    }

    /**
     * Mirror of setStartNode for the destination end.
     */
    public void setEndNode(Vertex endVertex, String boothLocationUuid) {
        setCurrentPosition(0);
        currentStep = 0;
        if (!switching) {
            setNavigationEdges(new ArrayList<Edge>());
        }
        setEndBoothLocation(boothLocationUuid);
        this.endVertex = endVertex;
        setEndVertex(endVertex);
    }

    public Vertex getStartVertex() {
        return startVertex;
    }

    private void setStartVertex(Vertex startVertex) {
        this.startVertex = startVertex;
    }

    public Vertex getEndVertex() {
        return endVertex;
    }

    private void setEndVertex(Vertex endVertex) {
        this.endVertex = endVertex;

    }

    public String getStartBoothLocation() {
        return startBoothLocation;
    }

    public void setStartBoothLocation(String startBoothLocation) {
        this.startBoothLocation = startBoothLocation;
    }

    public String getEndBoothLocation() {
        return endBoothLocation;
    }

    public void setEndBoothLocation(String endBoothLocation) {
        this.endBoothLocation = endBoothLocation;
    }

    /**
     * Advances one step unless already at the last one and syncs currentPosition from that step's
     * edge index. It returns the current step either way, so stepEdges must be non-empty.
     */
    public Edge moveToNextStep() {
        if (currentStep < stepEdges.size() - 1) {
            currentStep++;
            setCurrentPosition(stepEdges.get(currentStep).getEdgeIndex());
        }
        return stepEdges.get(currentStep);
    }

    public Edge moveToPreviousStep() {
        if (currentStep > 0) {
            currentStep--;
            setCurrentPosition(stepEdges.get(currentStep).getEdgeIndex());
        }
        return stepEdges.get(currentStep);
    }

    /**
     * Jumps to the last step. If already there, it wraps to step 0 and leaves currentPosition
     * unchanged; for example, with 5 steps, step 4 goes to step 0.
     */
    public Edge moveToLastStep() {
        if (currentStep < stepEdges.size() - 1) {
            currentStep = stepEdges.size() - 1;
            setCurrentPosition(stepEdges.get(currentStep).getEdgeIndex());
        } else {
            currentStep = 0;
        }
        return stepEdges.get(currentStep);
    }

    /**
     * With favorites enabled and at the last step of this leg, the answer depends on the stop
     * index. With 4 favorite locations numberOfFavoriteStops is 3, so another leg is reported
     * unless the favorite position is 2. Otherwise the answer is whether stepEdges has a later
     * step; stepEdges must be non-null.
     */
    public boolean hasNextStep() {
        boolean isFavoritesNavigationEnabled = isFavoritesNavigationEnabled();
        if (isFavoritesNavigationEnabled) {
            boolean isLastSingleMapStep = getCurrentStep() == getStepEdges().size() - 1;
            int numberOfFavoriteStops = getFavoriteNavigationBoothLocations().size() - 1;
            if (isLastSingleMapStep) {
                return (getCurrentStep() != (getStepEdges().size() - 1) || getCurrentFavoriteNavigationPosition() != numberOfFavoriteStops - 1);
            }
        }
        return getCurrentStep() < (getStepEdges().size() - 1);
    }

    /**
     * At step 0 of any favorites leg after the first, reports true so the caller can step back
     * into the previous leg.
     */
    public boolean hasPreviousStep() {
        boolean isFavoritesNavigationEnabled = isFavoritesNavigationEnabled();
        if (isFavoritesNavigationEnabled) {
            boolean isFirstSingleMapStep = getCurrentStep() == 0;
            if (isFirstSingleMapStep && getCurrentFavoriteNavigationPosition() != 0) {
                return true;
            }
        }

        return getCurrentStep() > 0;
    }

    public boolean isFavoritesNavigationEnabled() {
        ArrayList<String> favoritesList = getFavoriteNavigationBoothLocations();
        return favoritesList != null && favoritesList.size() != 0;
    }

    /**
     * Picks the instruction for the current step from the first matching case: last step, route
     * overview past step 0, route overview at step 0, start point past step 1, edge ending at a
     * stair, start point, then turn or straight. Earlier cases win, so a start point at step 3
     * gets the floor-origin text rather than the plain origin text.
     */
    public NavigationStep getNavigationStep() {
        NavigationStep step = new NavigationStep();
        String stepText = null;
        boolean localized = false;
        // resId stays 0 when no case matches or the reflective lookup fails. getDrawable(0) then
        // throws, the exception is caught below, and the icon is left unset.
        int resId = 0;
        if (stepEdges != null && currentStep == stepEdges.size() - 1) {
            // Uses the exhibitor title of the destination booth when one exists, otherwise the
            // generic destination string.
            stepText = NavigationUtils.getExhibitorTitleFromBoothLocationUuid(context, getEndBoothLocation());

            if (stepText == null)
                stepText = LocalizationManager.getString("map_step_destination");
            localized = true;

            resId = R.drawable.map_step_destination;
        } else if (currentStep > 0 && getCurrentStepEdge() != null && getCurrentStepEdge().getShowRoute()) {
            stepText = String.format(LocalizationManager.getString("map_step_floor_overview"), MapUtils.getFloorLabel(context, getCurrentStepEdge().getDestination().getLocationUuid()));
            localized = true;
            resId = R.drawable.action_view;
        } else if (getCurrentStepEdge() != null && getCurrentStepEdge().getShowRoute()) {
            stepText = "action_view";
            resId = R.drawable.action_view;
        } else if (currentStep > 1 && getCurrentStepEdge() != null && getCurrentStepEdge().isStartPoint()) {
            stepText = "map_step_floor_origin";
            resId = R.drawable.map_step_origin;
        } else if (getCurrentStepEdge() != null && getCurrentStepEdge().getDestination().nodeType.equals("stair")) {
            // Names the floor being entered from the next step's destination. currentStep + 1 is
            // in range because the last step is always handled by the first branch.
            stepText = String.format(LocalizationManager.getString("map_step_change_floor"), MapUtils.getFloorLabel(context, stepEdges.get(currentStep + 1).getDestination().getLocationUuid()));
            localized = true;
            resId = R.drawable.map_step_change_floor;
        } else if (getCurrentStepEdge() != null && getCurrentStepEdge().isStartPoint()) {
            stepText = "map_step_origin";
            resId = R.drawable.map_step_origin;
        } else if (stepEdges != null && stepEdges.size() > 0 && navigationEdges != null) {
            if (stepEdges.get(currentStep).isPoint()) {
                // Compares the current route edge with the edge after currentPosition in
                // navigationEdges.
                String turnAngle = getTurnDirection(getCurrentEdge(), navigationEdges.get(currentPosition + 1));
                stepText = "map_step_turn_" + turnAngle;
                try {
                    // Looks up the drawable by reflection on R.drawable using the same key as the
                    // text, for example map_step_turn_sharp_left; a missing field leaves resId 0.
                    Field field = R.drawable.class.getField(stepText);
                    resId = field.getInt(null);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            } else {
                resId = R.drawable.map_step_straight;
                stepText = "map_step_go_straight";
            }
        }

        try {
            step.setDrawableIcon(context.getResources().getDrawable(resId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Plain keys go through getString here; text already localized above is used as is.
        step.setStepText(localized ? stepText : LocalizationManager.getString(stepText));
        return step;
    }

    public List<Edge> getNavigationEdges() {
        return navigationEdges;
    }

    private void setNavigationEdges(List<Edge> navigationEdges) {
        this.navigationEdges = navigationEdges;
    }

    public List<Edge> getStepEdges() {
        return stepEdges;
    }

    /**
     * Returns null when stepEdges is unset or currentStep is past its end, as before the first
     * preCalculatePath.
     */
    public Edge getCurrentStepEdge() {
        if (stepEdges != null && stepEdges.size() > currentStep) {
            return stepEdges.get(currentStep);
        }
        return null;
    }

    /**
     * Requires navigationEdges to be non-null; returns null when the position is past the end.
     */
    public Edge getCurrentEdge() {
        return navigationEdges.size() > getCurrentPosition() ? navigationEdges.get(getCurrentPosition()) : null;
    }

    public int getCurrentStep() {
        return this.currentStep;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * A position past the end, or any position while navigationEdges is null, falls back to 0
     * rather than to the last edge.
     */
    private void setCurrentPosition(int currentPosition) {
        if (navigationEdges != null && currentPosition < navigationEdges.size()) {
            this.currentPosition = currentPosition;
        } else {
            this.currentPosition = 0;
        }
    }

    public int getCurrentFavoriteNavigationPosition() {
        return currentFavoriteNavigationPosition;
    }

    public void setCurrentFavoriteNavigationPosition(int currentFavoriteNavigationPosition) {
        this.currentFavoriteNavigationPosition = currentFavoriteNavigationPosition;
    }

    public ArrayList<String> getFavoriteNavigationBoothLocations() {
        return favoriteNavigationBoothLocations;
    }

    public void setFavoritesNavigationBoothLocations(ArrayList<String> favoriteNavigationBoothLocations) {
        this.favoriteNavigationBoothLocations = favoriteNavigationBoothLocations;
    }

    public void setReaderView(ReaderView readerView) {
        this.readerView = readerView;
    }

    /**
     * A null canvas, as passed by reset, returns immediately; the route is drawn only when edges
     * exist.
     */
    private void setMapRouteEdgesList(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        if (navigationEdges != null && navigationEdges.size() > 0) {
            // Draw route
            drawRoute(canvas);
        }
    }

    /**
     * The renderer is prepared with the reader view's current focusing rect and builds its path
     * before the draw calls. It then draws the stroke, route line, focused route and points in
     * that order.
     */
    private void drawRoute(Canvas canvas) {
        overlayRenderer.prepare(canvas, readerView.getCurrentFocusingRect());
        overlayRenderer.buildRoutePath();
        overlayRenderer.drawStroke(strokePaint);
        overlayRenderer.drawRouteLine(routePaint);
        overlayRenderer.drawFocusedRoute(focusPaint);
        overlayRenderer.drawPoints(generalPointBitmap);
    }

    /**
     * Calculate the route between the start node and end node
     */
    private void calculateRoute() {
        // The flag is reset before the lookup so a previous failure does not persist.
        routeNotFound = false;
        if (startVertex != null && endVertex != null) {
            TimeWatch watch = TimeWatch.start();

            ShortestPath shortestPath = MapNavigationManager.getInstance(context).getShortestPath(startVertex, endVertex);

            if (shortestPath != null) {
                ArrayList<Edge> shortestPathEdgeList = shortestPath.getEdgesList();
                // Strips every null entry, because orientEdgesForward and buildStepEdges
                // dereference each edge.
                shortestPathEdgeList.removeAll(Collections.singleton(null));
                setNavigationEdges(shortestPathEdgeList);
            }

            watch.printTime("Finish calculate Shortest Path");

            // If no shortest path came back, navigationEdges keeps its previous contents. After
            // setStartNode or setEndNode outside switching that is an empty list, so routeNotFound
            // becomes true.
            if (navigationEdges == null || navigationEdges.size() == 0) {
                routeNotFound = true;
            } else {
                orientEdgesForward();
            }
        }
        // Always update the view
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                postInvalidate();
            }
        });
        thread.start();
    }

    /**
     * Reorients the edges so that each edge's source matches the destination of the previous one,
     * starting at the start vertex.
     */
    private void orientEdgesForward() {
        if (startVertex != null) {
            // Normalized coordinates are stored as strings, parsed to floats and compared exactly,
            // so vertices match only when they parse to identical values.
            float lookupNodeX = Float.parseFloat(startVertex.getXNormalized());
            float lookupNodeY = Float.parseFloat(startVertex.getYNormalized());
            for (Edge edge : this.navigationEdges) {
                float sourceX = Float.parseFloat(edge.getSource().getXNormalized());
                float sourceY = Float.parseFloat(edge.getSource().getYNormalized());

                float destX = Float.parseFloat(edge.getDestination().getXNormalized());
                float destY = Float.parseFloat(edge.getDestination().getYNormalized());

                // Example: with the start at (0.1, 0.2), an edge stored as (0.3, 0.2)→(0.1, 0.2)
                // matches on its destination and is swapped, and the lookup moves to (0.3, 0.2).
                // An edge touching neither point is left as is and the lookup point does not move.
                if (sourceX == lookupNodeX && sourceY == lookupNodeY) {
                    lookupNodeX = destX;
                    lookupNodeY = destY;
                    // Source and lookup match, don't change
                } else if (destX == lookupNodeX && destY == lookupNodeY) {
                    // Dest and lookup match, swap!
                    Vertex temp = edge.getSource();
                    edge.source = edge.getDestination();
                    edge.destination = temp;
                    lookupNodeX = sourceX;
                    lookupNodeY = sourceY;
                }
            }
        }
    }

    /**
     * Produces an overview point at index 0 that shows the route, then a start point derived from
     * it. For every turn, stair or final edge it adds a segment from the previous turn vertex, an
     * overview point when the floor changes, and a point at the edge's destination.
     */
    private List<Edge> buildStepEdges() {
        // We have the path, now we must build the steps
        List<Edge> stepEdges = new ArrayList<Edge>();
        if (navigationEdges != null && navigationEdges.size() > 0) {

            // Add the first edge source point
            Edge firstEdge = navigationEdges.get(0);
            Edge firstSourcePoint = Edge.makeSourcePoint(firstEdge);
            firstSourcePoint.setShowRoute(true);
            firstSourcePoint.setEdgeIndex(0);
            stepEdges.add(firstSourcePoint);

            // Add the second edge as the source point of the first edge source point
            Edge secondEdge = Edge.makeSourcePoint(firstSourcePoint);
            secondEdge.setShowRoute(false);
            secondEdge.setIsStartPoint(true);
            stepEdges.add(secondEdge);

            Vertex lastTurnVertex = secondEdge.getSource();
            String lastFloorLocationUuid = secondEdge.getSource().getLocationUuid();
            int edgeIndex;
            for (edgeIndex = 0; edgeIndex < navigationEdges.size(); edgeIndex++) {
                Edge edge = navigationEdges.get(edgeIndex);

                // An edge closes a segment when it is the last edge, ends at a stair, or PathMath
                // reports a direction change to the next edge. Checking the last-edge case first
                // keeps get(edgeIndex + 1) from running past the end.
                if (edgeIndex == navigationEdges.size() - 1 || edge.getDestination().nodeType.equals("stair") || PathMath.isDirectionChange(edge, navigationEdges.get(edgeIndex + 1))) {
                    // Edge is turn
                    Edge newTurnEdge = new Edge();
                    newTurnEdge.source = lastTurnVertex;
                    newTurnEdge.destination = edge.getDestination();
                    newTurnEdge.setEdgeIndex(edgeIndex);

                    // Skip "go straight" steps for very small distances
                    float edgeDistance = newTurnEdge.calculateDistance();
                    // Segments of length 0.012 or less are dropped, but the floor-change and
                    // destination points for that edge are still added.
                    if (edgeDistance > 0.012f) {
                        stepEdges.add(newTurnEdge);
                    }

                    // The floor is compared with that of the previous turn vertex. For example, a
                    // stair edge from floor A to floor B adds a floor-overview step before its
                    // destination point.
                    if (!lastFloorLocationUuid.equals(edge.getDestination().getLocationUuid())) {
                        // The floor is changing
                        Edge change = Edge.makeDestinationPoint(edge);
                        change.setShowRoute(true);
                        change.setEdgeIndex(edgeIndex);
                        stepEdges.add(change);
                    }

                    // Change floor point too
                    Edge edgeDestination = Edge.makeDestinationPoint(edge);
                    edgeDestination.setEdgeIndex(edgeIndex);
                    // A stair-to-stair edge marks its destination point as a start point, so
                    // getNavigationStep shows arrival on the new floor as an origin step.
                    if (edge.getSource().nodeType.equals("stair") && edge.getDestination().nodeType.equals("stair")) {
                        edgeDestination.setIsStartPoint(true);
                    }
                    stepEdges.add(edgeDestination);
                    lastTurnVertex = edge.getDestination();
                    lastFloorLocationUuid = edge.getDestination().getLocationUuid();
                }
            }
        }
        return stepEdges;
    }

    /**
     * Get the turn direction that a user needs to do in order to follow a navigation path according to a specific angle.
     *
     * @param edge or turn
     * @param next edge or turn
     * @return the turn direction
     */
    private String getTurnDirection(Edge edge, Edge next) {
        // Maps the value from PathMath.getAngle onto bands, with negative values meaning left. For
        // example, -30 gives slight_left, 25 gives straight, 45 gives right and 135 gives
        // sharp_right.
        double angle = PathMath.getAngle(edge, next);
        String turnDirection = null;
        if (angle < -135) {
            turnDirection = directionSharpLeft;
        } else if (angle < -45) {
            turnDirection = directionLeft;
        } else if (angle < -25) {
            turnDirection = directionSlightLeft;
        } else if (angle <= 25) {
            turnDirection = directionStraight;
        } else if (angle < 45) {
            turnDirection = directionSlightRight;
        } else if (angle < 135) {
            turnDirection = directionRight;
        } else {
            turnDirection = directionSharpRight;
        }
        return turnDirection;
    }

    private boolean isSwitching() {
        return switching;
    }

    private void clearEndVertex() {
        endVertex = null;
    }

    private void clearStartVertex() {
        startVertex = null;
    }

    /**
     * Builds a dashed line of circles with a 3dp radius repeated every 7dp, translated along the
     * path, with a 5dp stroke width.
     */
    private void initRoutePaint() {
        // Route line paint
        float radius = dpToPixels(context, 3);
        float width = dpToPixels(context, 7);

        routePaint = new Paint();
        routePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        routePaint.setColor(0xff3750f6);
        routePaint.setStrokeWidth(dpToPixels(context, 5));
        Path c = new Path();
        c.addCircle(0, 0, radius, Path.Direction.CW);
        routePaint.setPathEffect(new PathDashPathEffect(c, width, 0, PathDashPathEffect.Style.TRANSLATE));
    }

    /**
     * Copies every routePaint setting and changes only the color.
     */
    private void initFocusPaint() {
        focusPaint = new Paint(routePaint);
        focusPaint.setColor(0xfff47e00);
    }

    private void initStrokePaint() {
        // Stroke paint
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xff3750f6);
        strokePaint.setStrokeWidth(dpToPixels(context, 3));
    }

    /**
     * Decodes the bitmaps once at construction so that each draw reuses them.
     */
    private void loadBitmaps() {
        // General Point bitmap
        generalPointBitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.map_general_point);
        currentPointBitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.map_current_point);
        originPointBitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.map_origin_point);
        destinationPointBitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.map_destination_point);
    }

    /**
     * Draws only when the edge's destination is on the same location uuid as the current step's
     * destination, which hides markers on other floors. isDestination picks the edge's destination
     * vertex, otherwise its source.
     */
    private void drawMarker(Canvas canvas, Edge edge, Bitmap bitmap, boolean isDestination) {
        if (edge != null && getCurrentStepEdge() != null && getCurrentStepEdge().getDestination().getLocationUuid().equals(edge.getDestination().getLocationUuid())) {
            Vertex vertex;
            if (isDestination) {
                vertex = edge.getDestination();
            } else {
                vertex = edge.getSource();
            }
            float x = Float.parseFloat(vertex.getXNormalized()) * viewWidth;
            float y = Float.parseFloat(vertex.getYNormalized()) * viewHeight;
            // Centers the bitmap on the vertex. With x normalized to 0.5 on a 1000px view and a
            // 40px bitmap, it is drawn at 480.
            canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2, y - bitmap.getHeight() / 2, null);
        }
    }

    private float dpToPixels(Context context, int dp) {
        return Utils.dpToPx(dp, context);
    }
}
