/*
 * Represents a weighted link between two navigation Vertex objects. It is built from a database
 * row, either with vertices supplied by the caller or with vertices looked up from the row's node
 * uuids. makeSourcePoint and makeDestinationPoint collapse an edge onto one of its ends, and
 * isPoint detects such collapsed edges.
 */
package com.sollezo.map;

import android.content.ContentValues;
import android.content.Context;

import com.sollezo.database.generated.EntityColumns;
import com.sollezo.map.navigation.NavigationUtils;
import com.sollezo.map.navigation.PathMath;

public class Edge {

	private String uuid;
	public Vertex source, destination;
	public double distance;
	private boolean showRoute = false;
    private boolean startPoint = false;
    private int edgeIndex;

	public Edge() {
	}
	
	public Edge(ContentValues contentValues, Vertex source, Vertex destination) {
		this.uuid = contentValues.getAsString(EntityColumns.EDGE.UUID);
		this.source = source;
		this.destination = destination;
		// DISTANCE must be present, because getAsDouble returns a Double and unboxing null throws
		// NullPointerException.
		this.distance = contentValues.getAsDouble(EntityColumns.EDGE.DISTANCE);
	}

	public Edge(Context context, ContentValues contentValues) {
		this.uuid = contentValues.getAsString(EntityColumns.EDGE.UUID);
		// NODE_A becomes the source and NODE_B the destination, so the edge direction follows
		// column order.
		this.source = NavigationUtils.getVertexFromNodeUuid(context, contentValues.getAsString(EntityColumns.EDGE.NODE_A));
		this.destination = NavigationUtils.getVertexFromNodeUuid(context, contentValues.getAsString(EntityColumns.EDGE.NODE_B));
		this.distance = contentValues.getAsDouble(EntityColumns.EDGE.DISTANCE);
	}


    /**
     * The new edge keeps only uuid and distance, with showRoute, startPoint and edgeIndex back at
     * their defaults. Its source and destination are the same Vertex object, so isPoint returns
     * true.
     */
    public static Edge makeSourcePoint(Edge edge) {
        Edge newEdge = copyEdge(edge);
        newEdge.source = newEdge.destination = edge.source;
        return newEdge;
    }

    public static Edge makeDestinationPoint(Edge edge) {
        Edge newEdge = copyEdge(edge);
        newEdge.source = newEdge.destination = edge.destination;
        return newEdge;
    }

    private static Edge copyEdge(Edge edge) {
        Edge newEdge = new Edge();
        newEdge.uuid = edge.uuid;
        newEdge.distance = edge.distance;
        return newEdge;
    }
	
	/* Accessors and mutators */
	public String getUuid () {
		return this.uuid;
	}
	
	public Vertex getDestination () {
		return this.destination;
	}
	
	public Vertex getSource () {
		return this.source;
	}
	
	public boolean getShowRoute () {
		return this.showRoute;
	}
	
	public void setShowRoute (boolean showRoute) {
		this.showRoute = showRoute;
	}

    public void setIsStartPoint(boolean startPoint) {
        this.startPoint = startPoint;
    }

    public boolean isStartPoint() {
        return this.startPoint;
    }

    public int getEdgeIndex() {
        return edgeIndex;
    }

    public void setEdgeIndex(int edgeIndex) {
        this.edgeIndex = edgeIndex;
    }

    /**
     * Compares references rather than vertex contents, so two distinct vertices with the same data
     * do not count as a point.
     */
    public boolean isPoint () {
        return this.source == this.destination;
    }
	
	/* End of accessors and mutators */


	public float calculateDistance () {
		return (float) PathMath.calculateDistance(this);
	}
	
	@Override
	public String toString () {
		return this.source + " " + this.destination;
	}
}
