/*
 * A navigation graph node. It holds a node row's fields plus working state for a Dijkstra search:
 * neighbor weights, the best known distance and the predecessor on the path. Identity is the UUID,
 * compared without case, and ordering is by minDistance so vertices can be kept in a priority
 * queue. It converts to and from ContentValues with the same seven node columns.
 */
package com.sollezo.map;

import android.content.ContentValues;
import android.graphics.PointF;

import com.sollezo.database.generated.EntityColumns;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Vertex implements Comparable<Vertex> {

    public String uuid;
    public String locationUuid;

    public String label;
    public String annotationUuid;
    //Normalized values (between 0 and 1)
    public String xNormalized;
    public String yNormalized;
    public String nodeType;

    //Dijkstra
    public Map<Vertex, Double> neighbors;
    /**
     * Integer.MAX_VALUE marks "not yet reached". This value and previous stay on the object after
     * a search unless they are reset.
     */
    public double minDistance = Integer.MAX_VALUE;
    /**
     * Predecessor on the best known path, followed backwards to rebuild a route.
     */
    public Vertex previous;

    public Vertex(ContentValues contentValues) {
        this.uuid = contentValues.getAsString(EntityColumns.NODE.UUID);
        this.locationUuid = contentValues.getAsString(EntityColumns.NODE.LOCATION_UUID);
        this.label = contentValues.getAsString(EntityColumns.NODE.LABEL);
        this.annotationUuid = contentValues.getAsString(EntityColumns.NODE.ANNOTATION_UUID);
        this.xNormalized = contentValues.getAsString(EntityColumns.NODE.X_NORMALIZED);
        this.yNormalized = contentValues.getAsString(EntityColumns.NODE.Y_NORMALIZED);
        this.nodeType = contentValues.getAsString(EntityColumns.NODE.NODE_TYPE);
        this.neighbors = new HashMap<>();
    }

    public Vertex(String uuid, String locationUuid, String label, String annotationUuid, String xNormalized, String yNormalized, String nodeType) {
        this.uuid = uuid;
        this.locationUuid = locationUuid;
        this.label = label;
        this.annotationUuid = annotationUuid;
        this.xNormalized = xNormalized;
        this.yNormalized = yNormalized;
        this.nodeType = nodeType;
        this.neighbors = new HashMap<>();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Equality depends only on the UUID, ignoring case.
        Vertex other = (Vertex) obj;
        return other.uuid.equalsIgnoreCase(this.uuid);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Lowercasing with Locale.ROOT makes UUIDs that differ only in case hash alike, matching
        // equals. Example: "AB-1" and "ab-1" give the same hash.
        result = prime * result + ((uuid == null) ? 0 : uuid.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }

    @Override
    public int compareTo(Vertex other) {
        // The order uses only minDistance, so two different vertices at the same distance compare
        // as 0. A priority queue does not reorder an element whose minDistance changes while it is
        // queued.
        return Double.compare(minDistance, other.minDistance);
    }

    public ContentValues getContentValues() {
        // The inverse of the ContentValues constructor, with the same seven node columns.
        ContentValues contentValues = new ContentValues();
        contentValues.put(EntityColumns.NODE.UUID, this.uuid);
        contentValues.put(EntityColumns.NODE.LOCATION_UUID, this.locationUuid);
        contentValues.put(EntityColumns.NODE.LABEL, this.label);
        contentValues.put(EntityColumns.NODE.ANNOTATION_UUID, this.annotationUuid);
        contentValues.put(EntityColumns.NODE.X_NORMALIZED, this.xNormalized);
        contentValues.put(EntityColumns.NODE.Y_NORMALIZED, this.yNormalized);
        contentValues.put(EntityColumns.NODE.NODE_TYPE, this.nodeType);
        return contentValues;
    }

    public String getUuid() {
        return uuid;
    }

    public String getLocationUuid() {
        return locationUuid;
    }

    public String getLabel() {
        // Entrance nodes, matched without case, return the part of their pipe-separated label for
        // the current language. Other node types return the raw label.
        if (nodeType.equalsIgnoreCase("entrance")) {
            return MapUtils.getTitleForEntranceNode(label);
        } else {
            return label;
        }
    }

    public String getAnnotationUuid() {
        return annotationUuid;
    }

    public String getXNormalized() {
        return xNormalized;
    }

    public String getYNormalized() {
        return yNormalized;
    }

    public PointF getCentroidNormalizedPoint() {
        // Returns null if either coordinate is missing. Scaling by 1×1 keeps the normalized
        // values: "0.25" and "0.5" give (0.25, 0.5).
        if (xNormalized == null || yNormalized == null) {
            return null;
        }
        return toScaledPoint(xNormalized, yNormalized, 1, 1);
    }

    private PointF toScaledPoint(String xNormalized, String yNormalized, int widthPx, int heightPx) {
        // Double.parseDouble throws NumberFormatException for non-numeric coordinate strings.
        return new PointF((float) (Double.parseDouble(xNormalized) * widthPx), (float) (Double.parseDouble(yNormalized) * heightPx));
    }

    public boolean hasPrevious() {
        // False when there is no predecessor or the vertex points to itself, so a backward path
        // walk stops there.
        return (this != previous && previous != null);
    }

}
