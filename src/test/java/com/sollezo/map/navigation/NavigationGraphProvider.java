/*
 * Serves a fixed two-floor walking graph from an in-memory SQLite database built in onCreate.
 * query, insert, delete and update all take the table name from the URI's last path segment and
 * pass the rest to SQLite. NODE holds named points with normalised positions, some linked to booth
 * annotations, and EDGE joins pairs of nodes with a distance. SHORTEST_PATH starts empty and holds
 * only rows written through insert.
 */
package com.sollezo.map.navigation;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test provider at the app's content authority with the NODE, EDGE and SHORTEST_PATH tables of a
 * small two-floor venue, like the sample event's: a main entrance and three booths on the ground
 * floor, stairs up, two booths on the first floor, and a first-floor booth no edge reaches.
 * Where clauses come inline, as DBQueriesProvider builds them.
 */
public class NavigationGraphProvider extends ContentProvider {

    /**
     * Stored in each node's location_uuid column, one value per floor.
     */
    static final String GROUND = "floor-gf";
    static final String FIRST = "floor-1f";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory database, so every provider instance starts again from
        // the rows below.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE NODE (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, label TEXT, node_type TEXT, location_uuid TEXT, annotation_uuid TEXT, x_normalized REAL, y_normalized REAL, access INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE EDGE (uuid TEXT, node_a TEXT, node_b TEXT, distance REAL)");
        db.execSQL("CREATE TABLE SHORTEST_PATH (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, source TEXT, destination TEXT, weight REAL, edges TEXT, access INTEGER DEFAULT 1)");
        // Positions are fractions of the floor image; both stairs nodes share 0.62, 0.88 so the
        // floor change happens at the same place.
        node("main", "Main entrance", "entrance", GROUND, null, 0.5, 0.95);
        node("gc1", "Corridor 1", "default", GROUND, null, 0.15, 0.8);
        node("gc2", "Corridor 2", "default", GROUND, null, 0.5, 0.8);
        node("gstairs", "Stairs", "stair", GROUND, null, 0.62, 0.88);
        node("bl-a101", "A-101", "default", GROUND, "ann-a101", 0.15, 0.3);
        node("bl-a105", "A-105", "default", GROUND, "ann-a105", 0.5, 0.3);
        node("fstairs", "Stairs", "stair", FIRST, null, 0.62, 0.88);
        node("fc1", "Corridor 1", "default", FIRST, null, 0.5, 0.8);
        node("fc2", "Corridor 2", "default", FIRST, null, 0.15, 0.8);
        node("bl-b201", "B-201", "default", FIRST, "ann-b201", 0.15, 0.3);
        // C-301 appears in no edge, so any route to it finds nothing.
        node("bl-c301", "C-301", "default", FIRST, "ann-c301", 0.8, 0.3);
        // From main, B-201 is 150 + 120 + 40 + 120 + 350 + 500 = 1280 away over six edges, and
        // A-101 is 150 + 350 + 500 = 1000 via the corridors, against 2000 for e10.
        edge("e1", "main", "gc2", 150);
        edge("e2", "gc2", "gc1", 350);
        edge("e3", "gc1", "bl-a101", 500);
        edge("e4", "gc2", "bl-a105", 500);
        edge("e5", "gc2", "gstairs", 120);
        edge("e6", "gstairs", "fstairs", 40);
        edge("e7", "fstairs", "fc1", 120);
        edge("e8", "fc1", "fc2", 350);
        edge("e9", "fc2", "bl-b201", 500);
        // A longer way round to A-101, which the shortest path must not take.
        edge("e10", "main", "bl-a101", 2000);
        return true;
    }

    private void node(String uuid, String label, String type, String floor, String annotation, double x, double y) {
        // Values are bound as arguments, so labels holding quotes need no escaping.
        db.execSQL("INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{uuid, label, type, floor, annotation, x, y});
    }

    private void edge(String uuid, String a, String b, double distance) {
        db.execSQL("INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES (?, ?, ?, ?)", new Object[]{uuid, a, b, distance});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI must end in NODE, EDGE or SHORTEST_PATH; grouping is never applied and the
        // selection runs as given.
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite's insert returns -1 on failure, and that -1 is then appended as the row id.
        return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }
}
