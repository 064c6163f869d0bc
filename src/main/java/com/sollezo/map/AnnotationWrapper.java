/*
 * Holds one map annotation as six raw strings, filled from a database row, from direct arguments
 * or from a Parcel. The stored geometry is turned into Android graphics types only when asked for,
 * and nothing is cached, so each getter call parses again. Identity is the uuid alone, compared
 * ignoring case.
 */
package com.sollezo.map;

import android.content.ContentValues;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollezo.database.generated.EntityColumns;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Instrumented
public class AnnotationWrapper implements Parcelable {
	
	private String uuid;
	private String mapLocation;
	private String label;
	private String centroidNormalized;
	private String svgPathNormalized;
	private String boundingBoxNormalized;
	
	public static final Creator<AnnotationWrapper> CREATOR = new Creator<AnnotationWrapper> () {
		@Override
		public AnnotationWrapper createFromParcel (Parcel p) {
			return new AnnotationWrapper(p);
		}
		@Override
		public AnnotationWrapper[] newArray (int size) {
			return new AnnotationWrapper[size];
		}
	};

	public AnnotationWrapper(String uuid, String mapLocation, String label, String centroidNormalized, String svgPathNormalized, String boundingBoxNormalized) {
		super();
		this.uuid = uuid;
		this.mapLocation = mapLocation;
		this.label = label;
		this.centroidNormalized = centroidNormalized;
		this.svgPathNormalized = svgPathNormalized;
		this.boundingBoxNormalized = boundingBoxNormalized;
	}

	/**
	 * Reads each field by its EntityColumns key. A key missing from the row leaves that field
	 * null, which the geometry getters below treat as no geometry.
	 */
	AnnotationWrapper(ContentValues contentValues) {
		this.uuid = contentValues.getAsString(EntityColumns.UUID);
		this.mapLocation = contentValues.getAsString(EntityColumns.MAP_LOCATION);
		this.label = contentValues.getAsString(EntityColumns.LABEL);
		this.centroidNormalized = contentValues.getAsString(EntityColumns.CENTROID_NORMALIZED);
		this.svgPathNormalized = contentValues.getAsString(EntityColumns.SVG_PATH_NORMALIZED);
		this.boundingBoxNormalized = contentValues.getAsString(EntityColumns.BOUNDING_BOX_NORMALIZED);
	}


	/**
	 * Pulls two numbers out of a string shaped like {"x":0.25,"y":0.5}. Splitting on the comma
	 * gives the x text after the first colon and the y text between the second colon and the
	 * closing brace, producing PointF(0.25, 0.5). If the comma, a colon or the brace is missing,
	 * indexing or parsing throws.
	 */
	public static PointF getCentroidNormalizedPoint (String centroidNormalized) {
		String[] strings = centroidNormalized.split(",");
		String x = strings[0].substring(strings[0].indexOf(":") + 1);
		String y = strings[1].substring(strings[1].indexOf(":") + 1, strings[1].indexOf("}"));
		double xval = Double.parseDouble(x);
		double yval = Double.parseDouble(y);
		PointF point = new PointF((float) xval, (float) yval);
		return point;
	}

	public String getUuid () {
		return this.uuid;
	}
	
	String getMapLocation () {
		return this.mapLocation;
	}
	
	public String getLabel () {
		return this.label;
	}
	
	public String getCentroidNormalized () {
		return this.centroidNormalized;
	}
	
	String getSvgPathNormalized () {
		return this.svgPathNormalized;
	}
	
	String getBoundingBoxNormalized () {
		return this.boundingBoxNormalized;
	}
	
	/**
	 * Splits on single spaces, and only M and L tokens (either case) produce points, each taking
	 * the next two tokens as x and y. For example, "M 0.1 0.2 L 0.3 0.4 Z" yields two points, and
	 * Z is passed over.
	 */
	PointF[] getPathPoints () {
		if (this.svgPathNormalized == null) {
			return null;
		}
		
		List<PointF> points = new ArrayList<PointF>();
		
		String[] svgPathCoords = this.svgPathNormalized.trim().split(" ");
		
		for (int i = 0; i < svgPathCoords.length; ++i) {
			if (svgPathCoords[i].equalsIgnoreCase("M") || svgPathCoords[i].equalsIgnoreCase("L")) {
				// A command without two following tokens makes the whole result null rather than a
				// partial polygon.
				if (i + 2 >= svgPathCoords.length) { return null; }
				float x = (float) (Double.parseDouble(svgPathCoords[i + 1]) * 1);
				float y = (float) (Double.parseDouble(svgPathCoords[i + 2]) * 1);
				points.add(new PointF(x, y));
			}
		}
		return points.toArray(new PointF[points.size()]);
	}
	
	PointF getCentroidPoint () {
		if (this.centroidNormalized != null) {
			return getCentroidNormalizedPoint(this.centroidNormalized);
		} else {
			return null;
		}
	}
	
	/**
	 * Expects JSON with x, y, w and h and turns width and height into right and bottom edges: x
	 * 0.1, y 0.2, w 0.3, h 0.4 gives RectF(0.1, 0.2, 0.4, 0.6). Any parse failure or missing key
	 * is printed and yields null, the same as an absent box.
	 */
	RectF getBoundingBox () {
		try {
			if (this.boundingBoxNormalized != null) {
				JSONObject bbox = JSONObjectInstrumentation.init(this.boundingBoxNormalized);
				float x = (float) (bbox.getDouble("x"));
				float y = (float) (bbox.getDouble("y"));
				float w = (float) (bbox.getDouble("w"));
				float h = (float) (bbox.getDouble("h"));
				return new RectF(x, y, x + w, y + h);
			}
		} catch (Exception jsonEx) {
			jsonEx.printStackTrace();
		}
		return null;
	}
	
	
	@Override
	public boolean equals (Object object) {
		if (!(object instanceof AnnotationWrapper)) {
			return false;
		}
		AnnotationWrapper aw = (AnnotationWrapper) object;
		return aw.uuid.equalsIgnoreCase(this.uuid);
	}
	
	/**
	 * Uses the uuid length because strings that are equal ignoring case always have equal length,
	 * so objects that equals accepts share a hash.
	 */
	@Override
	public int hashCode () {
		return this.uuid.length();
	}
	
	@Override
	public String toString () {
		return this.uuid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the read order in the private Parcel constructor, so any new
	 * field goes at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uuid);
		out.writeString(mapLocation);
		out.writeString(label);
		out.writeString(centroidNormalized);
		out.writeString(svgPathNormalized);
		out.writeString(boundingBoxNormalized);
	}
	
	private AnnotationWrapper(Parcel p) {
		uuid = p.readString();
		mapLocation = p.readString();
		label = p.readString();
		centroidNormalized = p.readString();
		svgPathNormalized = p.readString();
		boundingBoxNormalized = p.readString();
	}
}
