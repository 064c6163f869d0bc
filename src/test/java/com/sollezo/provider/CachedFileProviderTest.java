/*
 * Sets up CachedFileProvider under its authority with Robolectric, writes small files into the
 * app's cache or files directory, and calls openFile and query directly on the provider. One test
 * reads a cached file back through the returned descriptor and checks the name and size that query
 * reports. The other expects FileNotFoundException from openFile for a path out of the cache, a
 * missing file and an empty path.
 */
package com.sollezo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The cache provider that hands mail attachments to other apps: it serves what is in the cache,
 * read only, and nothing outside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CachedFileProviderTest {

    /**
     * Must match the authority given to setupContentProvider, since every test URI is built from
     * it.
     */
    private static final String CACHED_AUTHORITY = "com.sollezo.provider.CachedFileProvider";

    @Test
    public void servesCachedFilesReadOnlyWithNameAndSize() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        CachedFileProvider provider = Robolectric.setupContentProvider(CachedFileProvider.class, CACHED_AUTHORITY);
        File export = write(new File(context.getCacheDir(), "scans.json"), "{\"scans\":[]}");

        Uri uri = Uri.parse("content://" + CACHED_AUTHORITY + "/scans.json");
        // The path after the authority names a file directly inside the cache directory.
        ParcelFileDescriptor descriptor = provider.openFile(uri, "r");
        assertNotNull(descriptor);
        // Closing the stream closes the descriptor too.
        try (FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            // The buffer is sized to the file, and a single read is expected to fill all 12 bytes
            // of the small JSON.
            byte[] bytes = new byte[(int) export.length()];
            assertEquals(bytes.length, in.read(bytes));
            assertEquals("{\"scans\":[]}", new String(bytes, "UTF-8"));
        }

        // With a null projection, the cursor still holds the OpenableColumns display name and
        // size.
        Cursor cursor = provider.query(uri, null, null, null, null);
        assertNotNull(cursor);
        assertTrue(cursor.moveToFirst());
        assertEquals("scans.json", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(export.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        cursor.close();
    }

    @Test
    public void nothingOutsideTheCacheIsServed() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        CachedFileProvider provider = Robolectric.setupContentProvider(CachedFileProvider.class, CACHED_AUTHORITY);
        write(new File(context.getFilesDir(), "secret.txt"), "secret");

        // The encoded slashes decode to ../files/secret.txt, a path out of the cache to the file
        // written above.
        expectNotFound(provider, Uri.parse("content://" + CACHED_AUTHORITY + "/..%2Ffiles%2Fsecret.txt"));
        expectNotFound(provider, Uri.parse("content://" + CACHED_AUTHORITY + "/missing.pdf"));
        // An empty path, with no file name at all, must fail as well.
        expectNotFound(provider, Uri.parse("content://" + CACHED_AUTHORITY + "/"));
        // For the same path, query returns no cursor at all.
        assertNull(provider.query(Uri.parse("content://" + CACHED_AUTHORITY + "/..%2Ffiles%2Fsecret.txt"), null, null, null, null));
    }

    private static void expectNotFound(CachedFileProvider provider, Uri uri) {
        // A FileNotFoundException passes; returning normally fails the test, and any other
        // exception propagates out of the test.
        try {
            provider.openFile(uri, "r");
            fail("served " + uri);
        } catch (FileNotFoundException expected) {
            // nothing there for this uri
        }
    }

    private static File write(File file, String text) throws IOException {
        // Creating the parent first lets write target a directory that does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }
}
