/*
 * Holds a path between two vertices with its weight and edges. It is built either from a computed
 * edge list or from a cached database row. The row form keeps only edge UUIDs and the Context;
 * getEdgesList resolves them into Edge objects through NavigationUtils on every call.
 * getCommaSeparatedListString writes the same comma format that splitEdgeUuids reads back.
 */
package com.sollezo.map.navigation;

import android.content.ContentValues;
import android.content.Context;

import com.sollezo.database.generated.EntityColumns;
import com.sollezo.map.Edge;
import com.sollezo.map.Vertex;
import com.sollezo.map.navigation.favorites.FavoritesNavigationUtils;

import java.util.ArrayList;
import java.util.Arrays;

/*
  ShortestPath POJO
 */
public class ShortestPath {
    Vertex source, destination;
    double weight = 0;
    ArrayList<Edge> edges = new ArrayList<>();
    ArrayList<String> edgeUuids = new ArrayList<>();
    Context context;
    String uuid;

    /**
     * ContentValues.getAsFloat returns a Float that is unboxed here, so the row must contain a
     * convertible weight. The uuid read here is not what getUuid returns.
     */
    public ShortestPath(Context context, ContentValues values) {
        this.context = context;
        this.uuid = values.getAsString(EntityColumns.SHORTEST_PATH.UUID);
        this.source = NavigationUtils.getVertexFromNodeUuid(context, values.getAsString(EntityColumns.SHORTEST_PATH.SOURCE));
        this.destination = NavigationUtils.getVertexFromNodeUuid(context, values.getAsString(EntityColumns.SHORTEST_PATH.DESTINATION));
        this.weight = values.getAsFloat(EntityColumns.SHORTEST_PATH.WEIGHT);
        this.edgeUuids = splitEdgeUuids(values.getAsString(EntityColumns.SHORTEST_PATH.EDGES));
    }

    public ShortestPath(Vertex source, Vertex destination, double weight, ArrayList<Edge> edges) {
        this.source = source;
        this.destination = destination;
        this.weight = weight;
        this.edges = edges;
    }

    /**
     * The stored uuid field is ignored; the key is recomputed from the vertices as
     * "source|destination".
     */
    public String getUuid() {
        return FavoritesNavigationUtils.getShortestPathUuidForVertexes(this.getSource(), this.getDestination());
    }

    public Vertex getSource() {
        return source;
    }

    public Vertex getDestination() {
        return destination;
    }

    public double getWeight() {
        return weight;
    }

    /**
     * The loaded list is not kept, so each call on a cached path repeats the per-edge lookups. A
     * computed path with no edges returns its empty list.
     */
    public ArrayList<Edge> getEdgesList() {
        if (edges.size() == 0 && (edgeUuids.size() != 0)) {
            // this list is loaded from a cached database entry
            return loadEdgesFromUuids(context, edgeUuids);
        } else {
            return edges;
        }
    }

    /**
     * Edges with UUIDs a and b give "a,b"; no edges give an empty string, because the trailing
     * comma is removed only when something was appended.
     */
    public String getCommaSeparatedListString() {
        StringBuilder sb = new StringBuilder();
        for (Edge edge : getEdgesList()) {
            sb.append(edge.getUuid()).append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    private ArrayList<Edge> loadEdgesFromUuids(Context context, ArrayList<String> edgeUuids) {
        if (edgeUuids != null) {
            ArrayList<Edge> edges = new ArrayList<>();
            for (String edgeUuid : edgeUuids) {
                Edge edge = NavigationUtils.getEdgeFromUuid(context, edgeUuid);
                edges.add(edge);
            }
            return edges;

        } else {
            return new ArrayList<>();
        }
    }

    /**
     * An empty string gives an empty list, since splitting it would yield one empty element. A
     * null string throws on isEmpty.
     */
    private ArrayList<String> splitEdgeUuids(String edgelist) {
        if (edgelist.isEmpty()) {
            return new ArrayList<>();
        }
        String[] uuids = edgelist.split(",");
        return new ArrayList<>(Arrays.asList(uuids));
    }

}
