/*
 * Gives a map annotation a hit test. The constructor parses the annotation's SVG path once into
 * polygon vertices, and contains reports whether a point given in the same normalized coordinates
 * falls inside that polygon.
 */
package com.sollezo.map;

import android.graphics.PointF;

public class HotSpot {
	
	private AnnotationWrapper annotation;
	private PointF[] points;

	HotSpot(AnnotationWrapper annotation) {
		this.annotation = annotation;
		this.points = annotation.getPathPoints();
	}
	
	public AnnotationWrapper getAnnotation () {
		return this.annotation;
	}
	
	public boolean contains (float x, float y) {
		// A null path, returned for missing or unparsable geometry, never matches.
		if (this.points == null || this.points.length == 0) { return false; }
        int nvert = this.points.length;
        boolean c = false;
        // Starting from the last vertex makes the first iteration test the closing edge back to
        // the first point.
        float vertx = this.points[this.points.length - 1].x;
        float verty = this.points[this.points.length - 1].y;
        // Even-odd ray casting: toggle for every polygon edge crossed left of the point
        for (int i = 0; i < nvert; i++) {
            float testx = this.points[i].x;
            float testy = this.points[i].y;
            // Horizontal edges are skipped, and the half-open y test below counts a vertex shared
            // by two edges only once. For the unit square and the point (0.5, 0.5), only the right
            // edge passes every test, so c ends true.
            if (testy != verty) {
                float maxx = (testx < vertx) ? vertx : testx;
                float minx = (testx < vertx) ? testx : vertx;
                if (!(x >= maxx)) {
                    boolean crossesY;
                    double dx;
                    float dy;
                    if (testy < verty) {
                        crossesY = !(y < testy || y >= verty);
                        dx = x - testx;
                        dy = y - testy;
                    } else {
                        crossesY = !(y < verty || y >= testy);
                        dx = x - vertx;
                        dy = y - verty;
                    }
                    if (crossesY && (x < minx || dx < (double) dy / (double) (verty - testy) * (double) (vertx - testx))) {
                        c = !c;
                    }
                }
            }
            vertx = testx;
            verty = testy;
        }
        return c;
	}
}
