/*
 * Checks the indoor navigation rules against the graph that NavigationGraphProvider serves. Before
 * every test, setUp registers that provider, resets the singleton MapNavigationManager and builds
 * the navigation graph again. Path tests turn a ShortestPath into its chain of node uuids with
 * walk, which also checks that the edges join end to end. Route tests run MapNavigationRouteView
 * through its steps and look for route colours in a drawn bitmap. Tour tests give TSPCalculator
 * hand-made weight matrices, and clipping tests give PathMath a screen rectangle and an edge in
 * coordinates between 0 and 1.
 */
package com.sollezo.map.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import com.artifex.mupdf.ReaderView;
import com.sollezo.MultiEventsApplication;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.map.Edge;
import com.sollezo.map.Vertex;
import com.sollezo.map.navigation.favorites.TSPCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import unnamed.LineSegment;

/**
 * The rules under indoor navigation: the shortest path over the NODE and EDGE tables, its cache,
 * the floor each step of a route ends on and the route drawn for it, the order of a favourites
 * tour, and the clipping of route edges to the part of the map on screen. The graph comes from
 * NavigationGraphProvider, registered at the app's content authority.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = NavigationRulesTest.MapTestApplication.class)
public class NavigationRulesTest {

    /**
     * The app's application class without the start-up work (analytics, leak detection, crash
     * handler) that has nothing to do with navigation and can't run twice in one process.
     */
    public static class MapTestApplication extends MultiEventsApplication {
        /**
         * It doesn't call super, so the parent's onCreate never runs under these tests; setUp
         * fills the instance field that onCreate would set.
         */
        @Override
        public void onCreate() {
        }
    }

    /**
     * The Robolectric application, which every helper and view in these tests is built on.
     */
    private Context context;
    /**
     * The singleton, fetched again after the reset in setUp.
     */
    private MapNavigationManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // MultiEventsApplication.getInstance() names the content authority; onCreate would set it.
        ReflectionHelpers.setStaticField(MultiEventsApplication.class, "instance", context);
        // This has to come after the instance field is set, because getInstance is read here to
        // get the authority; content resolver queries, such as the stored-path query below, then
        // reach the test graph.
        Robolectric.setupContentProvider(NavigationGraphProvider.class, MultiEventsApplication.getInstance().getContentProvider());
        // The manager is reset before it is fetched and its graph built, so every test starts the
        // same way whatever ran before it.
        MapNavigationManager.getInstance(context).resetManager();
        manager = MapNavigationManager.getInstance(context);
        manager.createNavigationGraph();
    }

    /**
     * Looks up a vertex through the provider's node data by its uuid.
     */
    private Vertex node(String uuid) {
        return NavigationUtils.getVertexFromNodeUuid(context, uuid);
    }

    /**
     * Returns the uuids of the nodes a path visits: the first edge's source, then each edge's
     * destination. For example, edges main→gc2, gc2→gc1 and gc1→bl-a101 give [main, gc2, gc1,
     * bl-a101]. A path with no edges gives an empty list.
     */
    private static List<String> walk(ShortestPath path) {
        List<String> uuids = new ArrayList<>();
        for (Edge edge : path.getEdgesList()) {
            // Only the first edge adds its source; every later source must equal the previous
            // destination.
            if (uuids.isEmpty()) {
                uuids.add(edge.getSource().getUuid());
            }
            assertEquals("each edge starts where the last one ended", uuids.get(uuids.size() - 1), edge.getSource().getUuid());
            uuids.add(edge.getDestination().getUuid());
        }
        return uuids;
    }

    @Test
    public void theShortestPathIsTakenAndRunsFromOriginToDestination() {
        // setUp built the graph, and this confirms it before any path is asked for.
        assertTrue(manager.isEventGraphCreated());

        ShortestPath path = manager.getShortestPath(node("main"), node("bl-a101"));

        assertEquals(Arrays.asList("main", "gc2", "gc1", "bl-a101"), walk(path));
        assertEquals(1000.0, path.getWeight(), 0.001);
    }

    @Test
    public void anUnreachableDestinationGivesAPathOfWeightMinusOne() {
        // bl-c301 has no edge reaching it, yet the result is still a path object, not null.
        ShortestPath path = manager.getShortestPath(node("main"), node("bl-c301"));

        assertNotNull(path);
        assertEquals(-1.0, path.getWeight(), 0.0);
        assertTrue(path.getEdgesList().isEmpty());

        // A missing destination gives the same weight of -1.
        ShortestPath noNode = manager.getShortestPath(node("main"), null);
        assertEquals(-1.0, noNode.getWeight(), 0.0);
    }

    @Test
    public void aFoundPathIsStoredAndReadBack() {
        // This first call finds the path and stores it under the key "origin|destination".
        manager.getShortestPath(node("main"), node("bl-b201"));

        Cursor stored = context.getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.SHORTEST_PATH), null, "uuid = 'main|bl-b201'", null, null);
        assertTrue(stored.moveToFirst());
        // The edges column holds the edge ids in walking order, joined by commas.
        assertEquals("e1,e5,e6,e7,e8,e9", stored.getString(stored.getColumnIndex("edges")));
        stored.close();

        // Asked again, the same pair must give the six stored edges as a chain of seven nodes that
        // climbs from gstairs to fstairs.
        ShortestPath again = manager.getShortestPath(node("main"), node("bl-b201"));
        assertEquals(Arrays.asList("main", "gc2", "gstairs", "fstairs", "fc1", "fc2", "bl-b201"), walk(again));
        assertEquals(1280.0, again.getWeight(), 0.001);
    }

    @Test
    public void aBoothIsFoundByItsAnnotation() {
        assertEquals("bl-b201", manager.getNodeForAnnotation("ann-b201").getUuid());
        // An annotation that no node carries gives null.
        assertEquals(null, manager.getNodeForAnnotation("ann-none"));
    }

    @Test
    public void eachStepEndsOnTheFloorItIsWalkedOn() {
        MapNavigationRouteView routeView = new MapNavigationRouteView(context);
        routeView.setStartNode(node("main"), null);
        routeView.setEndNode(node("bl-b201"), "bl-b201");

        // This fills routeNotFound and the step edges, so it must run before either is read.
        routeView.preCalculatePath();

        assertFalse(routeView.routeNotFound);
        List<Edge> steps = routeView.getStepEdges();
        // Overview of the ground floor, then the origin.
        assertTrue(steps.get(0).isPoint() && steps.get(0).getShowRoute());
        assertEquals(NavigationGraphProvider.GROUND, steps.get(0).getDestination().getLocationUuid());
        assertTrue(steps.get(1).isStartPoint());

        // One overview step for the first floor, once the stairs are climbed; every step before
        // it ends on the ground floor, every step from it on the first floor.
        int firstFloorOverview = -1;
        // The search starts at 2, past the ground-floor overview and the origin; any later step
        // that shows a route is a floor overview, and a second one fails the check.
        for (int i = 2; i < steps.size(); i++) {
            if (steps.get(i).getShowRoute()) {
                assertEquals("one floor change", -1, firstFloorOverview);
                firstFloorOverview = i;
            }
        }
        // This also fails when no overview was found (-1). An index above 2 means at least one
        // ground-floor step lies between the origin and the climb.
        assertTrue(firstFloorOverview > 2);
        // For example, with the overview at 5, steps 0 to 4 must end on GROUND and steps 5 onward
        // on FIRST.
        for (int i = 0; i < steps.size(); i++) {
            String expected = i < firstFloorOverview ? NavigationGraphProvider.GROUND : NavigationGraphProvider.FIRST;
            assertEquals("floor of step " + i, expected, steps.get(i).getDestination().getLocationUuid());
        }
        // The last step ends at the booth itself.
        assertEquals("bl-b201", steps.get(steps.size() - 1).getDestination().getUuid());
    }

    @Test
    public void theRouteIsDrawnOnTheFloorOfTheCurrentStepOnly() {
        MapNavigationRouteView routeView = new MapNavigationRouteView(context);
        // A reader that shows nothing yet: the whole map counts as on screen.
        routeView.setReaderView(new ReaderView(context, null));
        routeView.setStartNode(node("main"), null);
        routeView.setEndNode(node("bl-b201"), "bl-b201");
        routeView.preCalculatePath();
        // The view is measured and laid out at exactly 1000 by 750, because draw sizes its bitmap
        // from getWidth and getHeight.
        routeView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(750, View.MeasureSpec.EXACTLY));
        routeView.layout(0, 0, 1000, 750);

        // Step 0 shows the ground floor: main entrance (0.5, 0.95) to the corridor (0.5, 0.8).
        Bitmap groundFloor = draw(routeView);
        // The point x 0.5·1000 = 500 lies between y 0.8·750 = 600 and 0.95·750 ≈ 712, on the
        // ground-floor segment.
        assertTrue(isRouteColourNear(groundFloor, 500, 660));
        // The first floor's corridor to B-201 (0.15, 0.8) to (0.15, 0.3) is not drawn.
        assertFalse(isRouteColourNear(groundFloor, 150, 400));

        // Steps forward to the first step after step 0 that shows a route, which is the
        // first-floor overview.
        while (!routeView.getCurrentStepEdge().getShowRoute() || routeView.getCurrentStep() == 0) {
            routeView.moveToNextStep();
        }
        Bitmap firstFloor = draw(routeView);
        assertTrue(isRouteColourNear(firstFloor, 150, 400));
        assertFalse(isRouteColourNear(firstFloor, 500, 660));
    }

    private static Bitmap draw(View view) {
        // The bitmap has the laid-out size, and the view draws itself onto a canvas over it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Whether a pixel of the route's blue or the current step's orange lies within 6 pixels.
     */
    private static boolean isRouteColourNear(Bitmap bitmap, int x, int y) {
        // Scans a 13 by 13 block around (x, y); getPixel throws outside the bitmap, so callers
        // keep the point at least 6 pixels from its edges.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dy = -6; dy <= 6; dy++) {
                int pixel = bitmap.getPixel(x + dx, y + dy);
                // Transparent pixels are skipped. Blue means blue above 200 and red below 100;
                // orange means red above 200 and blue below 50.
                if (Color.alpha(pixel) > 0 && ((Color.blue(pixel) > 200 && Color.red(pixel) < 100) || (Color.red(pixel) > 200 && Color.blue(pixel) < 50))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void noRouteToABoothNoEdgeReaches() {
        MapNavigationRouteView routeView = new MapNavigationRouteView(context);
        routeView.setStartNode(node("main"), null);
        routeView.setEndNode(node("bl-c301"), "bl-c301");

        routeView.preCalculatePath();

        // The route view flags the missing route and holds no steps.
        assertTrue(routeView.routeNotFound);
        assertTrue(routeView.getStepEdges().isEmpty());
    }

    /**
     * A matrix cell that carries only a weight, with null endpoints and no edges; -1 marks no
     * path, as getShortestPath gives for an unreachable pair.
     */
    private static ShortestPath weight(double weight) {
        return new ShortestPath(null, null, weight, new ArrayList<Edge>());
    }

    @Test
    public void theTourGoesToTheNearestStopNotYetVisited() {
        // The matrix is symmetric with -1 on the diagonal. From 0 the nearest stop is 2 (1); from
        // 2 the nearer of 1 (3) and 3 (4) is 1; from 1 only 3 is left (2).
        ShortestPath[][] matrix = {
                {weight(-1), weight(5), weight(1), weight(10)},
                {weight(5), weight(-1), weight(3), weight(2)},
                {weight(1), weight(3), weight(-1), weight(4)},
                {weight(10), weight(2), weight(4), weight(-1)},
        };

        // The second argument is the index where the tour starts, and that index heads the
        // returned order.
        assertEquals(Arrays.asList(0, 2, 1, 3), new TSPCalculator().calculateTsp(matrix, 0));
    }

    @Test
    public void theTourBacksUpWhenNoStopIsReachableAndLeavesOutStopsItCantReach() {
        // Stop 3 has no path to or from any stop, and 1 and 2 each reach only 0.
        ShortestPath[][] matrix = {
                {weight(-1), weight(4), weight(1), weight(-1)},
                {weight(4), weight(-1), weight(-1), weight(-1)},
                {weight(1), weight(-1), weight(-1), weight(-1)},
                {weight(-1), weight(-1), weight(-1), weight(-1)},
        };

        // From 2 nothing new is reachable, so the tour backs up to 0 and goes on to 1; 3 is never
        // reached.
        assertEquals(Arrays.asList(0, 2, 1), new TSPCalculator().calculateTsp(matrix, 0));
    }

    @Test
    public void anEdgeAcrossTheScreenIsClippedToItInItsOwnDirection() {
        // The rectangle is left, top, right, bottom, covering 0.2 to 0.8 on both axes.
        RectF screen = new RectF(0.2f, 0.2f, 0.8f, 0.8f);
        // PathMath keeps the coordinates last set, and every check and transform reads those.
        PathMath math = new PathMath();

        // A horizontal line at y 0.5 from x 0 to 1 crosses the screen, but neither of its ends
        // lies inside it.
        math.setCoordinates(screen, 0f, 0.5f, 1f, 0.5f);
        assertTrue(math.isEdgeIntersecting());
        assertFalse(math.isAnyPointInRect());
        // The edge is cut where it crosses the left and right sides, x 0.2 and 0.8, and keeps y
        // 0.5.
        LineSegment clipped = math.transformEdgeToScreen();
        assertEquals(0.2f, clipped.start.x, 0.0001f);
        assertEquals(0.8f, clipped.end.x, 0.0001f);
        assertEquals(0.5f, clipped.start.y, 0.0001f);

        // The same edge given backwards stays backwards: it starts at the right side, 0.8.
        math.setCoordinates(screen, 1f, 0.5f, 0f, 0.5f);
        LineSegment reversed = math.transformEdgeToScreen();
        assertEquals(0.8f, reversed.start.x, 0.0001f);
        assertEquals(0.2f, reversed.end.x, 0.0001f);
    }

    @Test
    public void anEdgeLeavingTheScreenIsCutWhereItLeaves() {
        PathMath math = new PathMath();
        // The edge runs from the centre (0.5, 0.5), inside the rectangle, down to (0.5, 1),
        // outside it.
        math.setCoordinates(new RectF(0.2f, 0.2f, 0.8f, 0.8f), 0.5f, 0.5f, 0.5f, 1f);

        assertTrue(math.isAnyPointInRect());
        assertFalse(math.isBothPointsInRect());
        // The start is kept and the end is cut at the bottom side, y 0.8.
        LineSegment clipped = math.transformEdgeToScreen();
        assertEquals(0.5f, clipped.start.y, 0.0001f);
        assertEquals(0.8f, clipped.end.y, 0.0001f);
    }

    @Test
    public void anEdgePassingBesideACornerIsNotOnTheScreen() {
        PathMath math = new PathMath();
        // Its bounding box overlaps the screen, but the line runs beside the corner (0.2, 0.2).
        math.setCoordinates(new RectF(0.2f, 0.2f, 0.8f, 0.8f), 0f, 0.35f, 0.35f, 0f);

        // Every point of the line has x + y = 0.35, while every point of the rectangle has x + y
        // of at least 0.2 + 0.2 = 0.4, so the two never meet.
        assertFalse(math.isEdgeIntersecting());
        assertFalse(math.isAnyPointInRect());
    }
}
