package com.sollezo.map.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.map.Edge;
import com.sollezo.map.Vertex;
import com.sollezo.map.navigation.favorites.FavoritesNavigationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * The navigation graph of the current event: one Vertex per NODE row, joined both ways by the
 * EDGE rows with their stored distance. It is read when an event loads, and again whenever it is
 * used while another event is current. Shortest paths are found with Dijkstra over the vertices
 * and kept in the event's SHORTEST_PATH table, which is read first.
 * <p>
 * The map's navigation and the favourites tour ask for paths from different threads, so the graph
 * is only touched under the manager's lock.
 */
public class MapNavigationManager {

    private static volatile MapNavigationManager instance;

    /**
     * The application context: the graph belongs to the event, not to a screen.
     */
    private final Context context;

    private final Map<String, Vertex> verticesByUuid = new HashMap<>();
    private final Map<String, Vertex> verticesByAnnotation = new HashMap<>();
    /**
     * The EDGE row that joins two nodes, under "a|b" and "b|a"; the shorter one where two rows
     * join the same nodes.
     */
    private final Map<String, ContentValues> edgeRows = new HashMap<>();
    private boolean graphCreated = false;
    /**
     * Identifier of the event the graph was read for; null for none current.
     */
    private String graphEventIdentifier;

    private MapNavigationManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Double-checked lock. Only the first caller's application context is kept.
     */
    public static MapNavigationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MapNavigationManager.class) {
                if (instance == null) {
                    instance = new MapNavigationManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Whether the current event has a graph. A graph read for another event, or found empty, is
     * read again first from the current event: an event may be loaded before its content is open.
     */
    public synchronized boolean isEventGraphCreated() {
        readGraphOfCurrentEvent();
        return graphCreated;
    }

    private void readGraphOfCurrentEvent() {
        if (!graphCreated || !TextUtils.equals(graphEventIdentifier, getCurrentEventIdentifier())) {
            createNavigationGraph();
        }
    }

    private static String getCurrentEventIdentifier() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        return event != null ? event.getIdentifier() : null;
    }

    /**
     * Drops the graph; the next getInstance call builds a fresh manager, for the event now
     * current.
     */
    public synchronized void resetManager() {
        instance = null;
        verticesByUuid.clear();
        verticesByAnnotation.clear();
        edgeRows.clear();
        graphCreated = false;
    }

    /**
     * Reads the nodes and edges of the current event. Edges naming a node that isn't there are
     * left out. The graph counts as created once it has a node.
     */
    public synchronized void createNavigationGraph() {
        verticesByUuid.clear();
        verticesByAnnotation.clear();
        edgeRows.clear();
        graphEventIdentifier = getCurrentEventIdentifier();

        Cursor nodeCursor = DBQueriesProvider.getNodeQuery(context, null, null, null).toCursor(context);
        if (nodeCursor != null) {
            while (nodeCursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(nodeCursor, values);
                Vertex vertex = new Vertex(values);
                if (vertex.getUuid() == null) {
                    continue;
                }
                verticesByUuid.put(vertex.getUuid(), vertex);
                if (vertex.getAnnotationUuid() != null && !verticesByAnnotation.containsKey(vertex.getAnnotationUuid())) {
                    verticesByAnnotation.put(vertex.getAnnotationUuid(), vertex);
                }
            }
            nodeCursor.close();
        }

        Cursor edgeCursor = DBQueriesProvider.getEdgesQuery(context).toCursor(context);
        if (edgeCursor != null) {
            while (edgeCursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(edgeCursor, values);
                Vertex a = verticesByUuid.get(values.getAsString(EntityColumns.EDGE.NODE_A));
                Vertex b = verticesByUuid.get(values.getAsString(EntityColumns.EDGE.NODE_B));
                Double distance = values.getAsDouble(EntityColumns.EDGE.DISTANCE);
                if (a == null || b == null || a == b || distance == null || distance < 0) {
                    continue;
                }
                Double known = a.neighbors.get(b);
                if (known != null && known <= distance) {
                    continue;
                }
                a.neighbors.put(b, distance);
                b.neighbors.put(a, distance);
                edgeRows.put(pairKey(a, b), values);
                edgeRows.put(pairKey(b, a), values);
            }
            edgeCursor.close();
        }

        graphCreated = !verticesByUuid.isEmpty();
    }

    /**
     * The graph's node for a map annotation (a booth), or null when the annotation has none.
     */
    public synchronized Vertex getNodeForAnnotation(String annotationUuid) {
        if (annotationUuid == null) {
            return null;
        }
        readGraphOfCurrentEvent();
        if (graphCreated) {
            return verticesByAnnotation.get(annotationUuid);
        }
        return DatabaseUtils.getNodeForAnnotation(context, annotationUuid);
    }

    /**
     * The shortest path from source to destination. Never null: when no route joins them, or one
     * of them is not in the graph, the path has weight -1 and no edges. Its edges run from source
     * to destination, each one new, so callers may turn them around.
     */
    public synchronized ShortestPath getShortestPath(Vertex source, Vertex destination) {
        readGraphOfCurrentEvent();
        Vertex start = source != null ? verticesByUuid.get(source.getUuid()) : null;
        Vertex end = destination != null ? verticesByUuid.get(destination.getUuid()) : null;
        if (start == null || end == null) {
            return new ShortestPath(source, destination, -1.0, new ArrayList<Edge>());
        }
        if (start == end) {
            return new ShortestPath(start, end, 0.0, new ArrayList<Edge>());
        }

        ShortestPath cached = readCachedPath(start, end);
        if (cached != null) {
            return cached;
        }

        ShortestPath path = computeShortestPath(start, end);
        if (path.getWeight() >= 0 && !path.getEdgesList().isEmpty()) {
            FavoritesNavigationUtils.saveShortestPathInDB(context, path);
        }
        return path;
    }

    /**
     * Dijkstra from start, stopping once end is the nearest vertex left. Every vertex is reset
     * first, because minDistance and previous stay on the vertices between queries.
     */
    private ShortestPath computeShortestPath(Vertex start, Vertex end) {
        for (Vertex vertex : verticesByUuid.values()) {
            vertex.minDistance = Integer.MAX_VALUE;
            vertex.previous = null;
        }
        start.minDistance = 0;

        PriorityQueue<Vertex> queue = new PriorityQueue<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            Vertex nearest = queue.poll();
            if (nearest == end) {
                break;
            }
            for (Map.Entry<Vertex, Double> neighbor : nearest.neighbors.entrySet()) {
                Vertex next = neighbor.getKey();
                double distance = nearest.minDistance + neighbor.getValue();
                if (distance < next.minDistance) {
                    // The queue orders by minDistance, so a vertex is taken out before it changes.
                    queue.remove(next);
                    next.minDistance = distance;
                    next.previous = nearest;
                    queue.add(next);
                }
            }
        }

        if (end.previous == null) {
            return new ShortestPath(start, end, -1.0, new ArrayList<Edge>());
        }

        ArrayList<Edge> edges = new ArrayList<>();
        for (Vertex vertex = end; vertex.hasPrevious(); vertex = vertex.previous) {
            edges.add(new Edge(edgeRows.get(pairKey(vertex.previous, vertex)), vertex.previous, vertex));
        }
        Collections.reverse(edges);
        return new ShortestPath(start, end, end.minDistance, edges);
    }

    /**
     * A path stored earlier, if all its edges can still be read.
     */
    private ShortestPath readCachedPath(Vertex start, Vertex end) {
        try {
            ShortestPath cached = DatabaseUtils.getShortestPathFromDB(context, FavoritesNavigationUtils.getShortestPathUuidForVertexes(start, end));
            if (cached == null || cached.getWeight() < 0) {
                return null;
            }
            ArrayList<Edge> edges = cached.getEdgesList();
            if (edges.isEmpty() || edges.contains(null)) {
                return null;
            }
            // Stored edges keep the direction of their EDGE row; they are turned to run from the
            // start, and a path that doesn't join up is not used.
            String at = start.getUuid();
            for (Edge edge : edges) {
                if (edge.getSource() == null || edge.getDestination() == null) {
                    return null;
                }
                if (!at.equalsIgnoreCase(edge.getSource().getUuid()) && at.equalsIgnoreCase(edge.getDestination().getUuid())) {
                    Vertex temp = edge.source;
                    edge.source = edge.destination;
                    edge.destination = temp;
                }
                if (!at.equalsIgnoreCase(edge.getSource().getUuid())) {
                    return null;
                }
                at = edge.getDestination().getUuid();
            }
            if (!at.equalsIgnoreCase(end.getUuid())) {
                return null;
            }
            return new ShortestPath(start, end, cached.getWeight(), edges);
        } catch (Exception e) {
            // A database without the table has no stored paths.
            e.printStackTrace();
            return null;
        }
    }

    private static String pairKey(Vertex a, Vertex b) {
        return a.getUuid() + "|" + b.getUuid();
    }
}
