package com.sollezo.provider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands files of the app's cache directory to other apps, read only, for mail attachments (scans
 * exports, shared documents): content://<authority>/<file name>. The authority is declared in the
 * manifest; getAuthority reads it from there.
 */
public class CachedFileProvider extends ContentProvider {

    /**
     * The authority this provider is declared with, or null when the manifest declares none, in
     * which case nothing can be shared through it.
     */
    public static String getAuthority(Context context) {
        if (context == null) {
            return null;
        }

        try {
            ProviderInfo providerInfo = context.getPackageManager().getProviderInfo(new ComponentName(context, CachedFileProvider.class), 0);
            return providerInfo != null ? providerInfo.authority : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getCachedFile(uri);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Only the columns mail apps ask for: the file's name and size.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getCachedFile(uri);
        if (file == null || !file.isFile()) {
            return null;
        }

        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }

        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null || name.lastIndexOf('.') < 0) {
            return "application/octet-stream";
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * The file the URI names inside the cache directory; null for anything that would lead out of
     * it.
     */
    private File getCachedFile(Uri uri) {
        if (getContext() == null || uri == null || TextUtils.isEmpty(uri.getPath())) {
            return null;
        }

        try {
            File cacheDirectory = getContext().getCacheDir().getCanonicalFile();
            File file = new File(cacheDirectory, uri.getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(cacheDirectory.getPath() + File.separator)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The cached files are read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The cached files are read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The cached files are read only");
    }
}
