/*
 * Loads the sample expo's SQL dump into an SQLite file before each test, puts that database into
 * the content provider's static field, then checks both the condition strings the query helpers
 * build and the rows they return through the provider. setUp splits the dump with statements(),
 * runs each statement, and only then sets the field. tearDown clears the field before it closes
 * the database. The helpers titles and column read results through DBQuery.toCursor and so through
 * the provider. count asks the database directly, so a built condition can be compared with a
 * plain SQL count.
 */
package com.sollezo.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollezo.FreshApplication;
import com.sollezo.MultiEventsApplication;
import com.sollezo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.sollezo.listview.ListQueryProvider;
import com.sollezo.listview.ListViewFragmentUtils;
import com.sollezo.provider.MultiEventContentProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The query building the lists, filters and searches rest on (DBQueriesProvider, DBQuery,
 * DatabaseEntityHelper, ListViewFragmentUtils), run through the content provider against the
 * sample expo's database (src/main/content/events/expo/android_data/database.sql).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class QueryBuildingTest {

    /**
     * The Robolectric application, passed to every query helper and to toCursor.
     */
    private Application context;
    /**
     * Opened in setUp and closed in tearDown; the provider reads through this same handle.
     */
    private SQLiteDatabase database;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        database = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), "expo.sqlite"), null);
        // The relative path resolves against the working directory, so tests must run from the
        // module root for the dump to be found.
        for (String statement : statements(new File("src/main/content/events/expo/android_data/database.sql"))) {
            database.execSQL(statement);
        }
        // The provider keeps its database in a static field named database, and reflection puts
        // the loaded one there so queries through the provider read these rows.
        setProviderDatabase(database);
    }

    @After
    public void tearDown() throws Exception {
        // The field is cleared before the close, because the static field outlives this test
        // instance and would otherwise point at a closed database.
        setProviderDatabase(null);
        database.close();
    }

    @Test
    public void aListSearchLooksForEveryWordInTheTitleAndTheEntitysColumnsOfAccessibleRows() {
        // Each word becomes three like terms, in lower case, in upper case and as typed, with a
        // single quote doubled for SQL; two words give six entries.
        String[] words = ListViewFragmentUtils.getSearchQueriesArray("Lab O'Neil");
        assertArrayEquals(new String[]{" like '%lab%'", " like '%LAB%'", " like '%Lab%'",
                " like '%o''neil%'", " like '%O''NEIL%'", " like '%O''Neil%'"}, words);

        // The entity picks the table, and filterColumns adds columns a search word may match
        // besides the title.
        ListQueryProvider booths = new ListQueryProvider();
        booths.entity = DatabaseEntityAliases.BOOTH;
        booths.filterColumns = new String[]{"people_titles"};
        // A word of the title, and a contact person's name.
        assertEquals(Arrays.asList("Lumen Labs"), titles(DBQueriesProvider.getQueryForListQueryProvider(context, booths,
                ListViewFragmentUtils.getSearchQueriesArray("labs"), null)));
        assertEquals(Arrays.asList("Acme Robotics"), titles(DBQueriesProvider.getQueryForListQueryProvider(context, booths,
                ListViewFragmentUtils.getSearchQueriesArray("greta"), null)));
        // The hidden booth has access 0.
        assertEquals(new ArrayList<String>(), titles(DBQueriesProvider.getQueryForListQueryProvider(context, booths,
                ListViewFragmentUtils.getSearchQueriesArray("stealth"), null)));

        // A filter joins the query with "and"; the access condition wraps all of it.
        booths.query = "BOOTH.top_sponsor = 1";
        DBQuery filtered = DBQueriesProvider.getQueryForListQueryProvider(context, booths, null, "BOOTH.track_uuid = 'expo-trk-innov'");
        // With a null search array no like terms appear, only the query, the filter and the access
        // term.
        assertEquals("(BOOTH.top_sponsor = 1 and BOOTH.track_uuid = 'expo-trk-innov') and BOOTH.access = 1", filtered.wherePart);
        // Only these two rows meet the sponsor, track and access conditions together.
        assertEquals(Arrays.asList("Acme Robotics", "Lumen Labs"), titles(filtered));
    }

    @Test
    public void theAccessConditionIsAddedOnlyToTablesWithAnAccessColumn() {
        // The given condition is wrapped in parentheses and TABLE.access = 1 is appended, with the
        // table name taken from the entity.
        assertEquals("(title like 'A%') and BOOTH.access = 1", DBQueriesProvider.getAccessQuery(context, DatabaseEntityAliases.BOOTH, "title like 'A%'"));
        // With a null condition only the access term remains, without parentheses.
        assertEquals("SESSION.access = 1", DBQueriesProvider.getAccessQuery(context, DatabaseEntityAliases.SESSION, null));
        // TRACK has no access column.
        assertEquals("title like 'B%'", DBQueriesProvider.getAccessQuery(context, DatabaseEntityAliases.TRACK, "title like 'B%'"));
        // Each uuid is quoted, b'c becoming 'b''c', and joined into an in list; an empty list
        // gives null instead of an empty in.
        assertEquals("uuid in ('a','b''c')", DBQueriesProvider.getPermissionQuery("BLACKLIST", new ArrayList<>(Arrays.asList("a", "b'c"))));
        assertNull(DBQueriesProvider.getPermissionQuery("BLACKLIST", new ArrayList<>()));
    }

    @Test
    public void theSessionConditionsSelectTopLevelsSubSessionsBothOrNone() {
        // The second argument selects top-level sessions and the third sub-sessions; top-level
        // alone gives the parent is null term with its trailing space.
        assertEquals("parent is null ", ListViewFragmentUtils.getSessionsQuery(null, true, false));
        // A given condition comes first, joined by AND to the session term in parentheses.
        assertEquals("recommended = 1 AND (parent is not null )", ListViewFragmentUtils.getSessionsQuery("recommended = 1", false, true));
        // Both kinds: "or"; neither: "and", which no row meets.
        int all = count("SESSION", null);
        assertEquals(all, count("SESSION", ListViewFragmentUtils.getSessionsQuery(null, true, true)));
        assertEquals(0, count("SESSION", ListViewFragmentUtils.getSessionsQuery(null, false, false)));
        assertEquals(count("SESSION", "parent is not null"), count("SESSION", ListViewFragmentUtils.getSessionsQuery(null, false, true)));
        // Guards the check above: with no sub-sessions in the data, an empty match would pass on
        // zero.
        assertTrue(count("SESSION", "parent is not null") > 0);

        // Preview sessions are left out of the sessions and make their own list.
        assertEquals(Arrays.asList("Preview: Sample Expo 2028"), titles(new DBQuery(DatabaseEntityAliases.SESSION, null,
                DBQueriesProvider.getPreviewSessionsQuery(null), null)));
        // This getSessionsQuery leaves preview sessions out, while getPreviewSessionsQuery picks
        // only them.
        assertFalse(titles(new DBQuery(DatabaseEntityAliases.SESSION, null, DBQueriesProvider.getSessionsQuery(null), null))
                .contains("Preview: Sample Expo 2028"));
    }

    @Test
    public void aDbQueryRunsOnItsTableOrAsACompleteStatement() {
        // The arguments are entity, projected columns, where part and sort order; only name is
        // fetched here.
        DBQuery brands = new DBQuery(DatabaseEntityAliases.BRAND, new String[]{"name"}, "exhibitor_uuid = 'expo-bth-acme'",
                DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.BRAND));
        assertEquals(Arrays.asList("Acme Home", "Acme Industrial"), column(brands, "name"));

        // The loader's URI is the provider URI with the entity's table name appended.
        CursorLoader loader = brands.toCursorLoader(context);
        assertEquals("content://" + context.getPackageName() + ".provider.ContentProvider/BRAND", loader.getUri().toString());
        // A DBQuery with no entity loads from the base content URI the application reports.
        assertEquals(MultiEventsApplication.getInstance().getContentURI(), new DBQuery().toCursorLoader(context).getUri());

        // toContentValues gives the first row of the result, and null when there is no row.
        ContentValues first = brands.toContentValues(context);
        assertNotNull(first);
        assertEquals("Acme Home", first.getAsString("name"));
        assertNull(new DBQuery(DatabaseEntityAliases.BRAND, null, "uuid = 'none'", null).toContentValues(context));

        // A complete statement, its order before the "raw" mark.
        DBQuery raw = new DBQuery(DatabaseEntityAliases.BOOTH, null, "select title from BOOTH where top_sponsor = 1", "title desc raw");
        // The words before raw become the ORDER BY of the statement run as written; title desc
        // puts Lumen Labs ahead of Acme Robotics.
        assertEquals(Arrays.asList("Lumen Labs", "Acme Robotics"), column(raw, "title"));
    }

    @Test
    public void linkNamesResolveToTheirEntitiesTablesAndSortOrders() {
        // The plural names used in links map to entity aliases, several of which share one table.
        assertEquals(DatabaseEntityAliases.BOOTH, DatabaseEntityHelper.resolveToDatabaseEntity("exhibitors"));
        assertEquals(DatabaseEntityAliases.TOP_SPONSOR, DatabaseEntityHelper.resolveToDatabaseEntity("top_sponsors"));
        assertEquals(DatabaseEntityAliases.SPEAKER, DatabaseEntityHelper.resolveToDatabaseEntity("speakers"));
        assertEquals(DatabaseEntityAliases.MORE_TAB, DatabaseEntityHelper.resolveToDatabaseEntity("pages"));
        assertEquals(DatabaseEntityAliases.PRODUCT_CATEGORY, DatabaseEntityHelper.resolveToDatabaseEntity("categories"));
        assertEquals(DatabaseEntityAliases.LISTS, DatabaseEntityHelper.resolveToDatabaseEntity("lists"));
        assertEquals(DatabaseEntityAliases.EVENT_NEWS, DatabaseEntityHelper.resolveToDatabaseEntity("news"));

        // TOP_SPONSOR runs on BOOTH and SPEAKER on PERSON, so a query built for such an alias
        // reads the table of its base entity.
        assertEquals("BOOTH", DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TOP_SPONSOR));
        assertEquals("PERSON", DatabaseEntityHelper.getTableName(DatabaseEntityAliases.SPEAKER));
        assertEquals("LOCATION", DatabaseEntityHelper.getTableName(DatabaseEntityAliases.MAP));
        assertEquals("MORE_TAB", DatabaseEntityHelper.getTableName(DatabaseEntityAliases.MORE_TAB));

        // Booths by first letter and title; speakers by first letter, last name, first name.
        assertEquals(Arrays.asList("Acme Robotics", "CloudNest Online", "Greenfield Energy", "Lumen Labs", "Northwind Freight",
                "Orbit Ventures", "Pixel & Print", "Stealth Startup"),
                titles(new DBQuery(DatabaseEntityAliases.BOOTH, null, null, DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.BOOTH))));
        // The speaker order is applied to PERSON rows with ismoderator = 1; only the first entry
        // and two relative positions are checked.
        List<String> speakers = column(new DBQuery(DatabaseEntityAliases.PERSON, null, "ismoderator = 1",
                DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.SPEAKER)), "full_name");
        assertEquals("Farid Haddad", speakers.get(0));
        // The list itself is the failure message, so a wrong order shows in full.
        assertTrue(speakers.toString(), speakers.indexOf("Chloe Martin") < speakers.indexOf("Dr. Anna Schmidt"));
        // Locations by floor, then short name.
        assertEquals(Arrays.asList("Hall A", "Auditorium", "Hall B", "Hall C", "Room 1.1", "Room 1.2"),
                column(new DBQuery(DatabaseEntityAliases.LOCATION, null, "display_as_map = 0 and access = 1",
                        DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.LOCATION)), "row_top"));
    }

    /**
     * The title column of every row, in cursor order.
     */
    private List<String> titles(DBQuery query) {
        return column(query, "title");
    }

    /**
     * getColumnIndexOrThrow fails the test when the projection lacks the column, and a null cursor
     * fails with the where part in the message.
     */
    private List<String> column(DBQuery query, String column) {
        List<String> values = new ArrayList<>();
        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor cursor = query.toCursor(context)) {
            assertNotNull("the query runs: " + query.wherePart, cursor);
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    /**
     * Counts rows straight from the database, without the provider; where is pasted in as SQL, and
     * null means no WHERE clause.
     */
    private int count(String table, String where) {
        try (Cursor cursor = database.rawQuery("SELECT count(*) FROM " + table + (where == null ? "" : " WHERE " + where), null)) {
            // count(*) always returns exactly one row, so moveToFirst needs no check.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * The field is static, so it is set on null; passing a null database clears it.
     */
    private static void setProviderDatabase(SQLiteDatabase database) throws Exception {
        Field field = MultiEventContentProvider.class.getDeclaredField("database");
        field.setAccessible(true);
        field.set(null, database);
    }

    /** The statements of an SQL file: comment lines dropped, split at semicolons outside quotes. */
    private static List<String> statements(File file) throws Exception {
        List<String> statements = new ArrayList<>();
        StringBuilder statement = new StringBuilder();
        // quoted flips at every single quote, so a doubled quote inside a string flips twice and
        // stays quoted, and the state carries across lines for strings that span them.
        boolean quoted = false;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // A line starting with -- is dropped only outside a string; inside a quoted value that
            // spans lines it is kept as data.
            if (!quoted && line.trim().startsWith("--")) {
                continue;
            }
            // The newline is appended to each line so a statement keeps its line breaks and words
            // on separate lines stay apart.
            for (char c : (line + "\n").toCharArray()) {
                if (c == '\'') {
                    quoted = !quoted;
                }
                // A semicolon outside quotes ends the statement and is not kept in it.
                if (c == ';' && !quoted) {
                    String sql = statement.toString().trim();
                    // Android's own android_metadata table exists already.
                    if (!sql.isEmpty() && !sql.equalsIgnoreCase("BEGIN TRANSACTION") && !sql.equalsIgnoreCase("COMMIT")
                            && !sql.contains("android_metadata")) {
                        statements.add(sql);
                    }
                    // Reset also when the statement was skipped, so no text carries into the next
                    // one.
                    statement.setLength(0);
                } else {
                    statement.append(c);
                }
            }
        }
        // Text after the last semicolon is not returned.
        return statements;
    }
}
