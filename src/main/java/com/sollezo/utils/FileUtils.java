/*
 * File helpers for sharing, listing, deleting, copying, parsing JSON, copying assets, unpacking
 * gzip and tar archives, downloading a URL to a file, and opening a document. The methods are
 * static, and none of them holds state between calls. Most stream-handling methods close their
 * streams explicitly on success and then again through closeQuietly in a finally block, so a
 * stream is still released when a read or write throws partway. unGzip and unTar can be chained:
 * ungzipping "x.tar.gz" produces "x.tar", which unTar then expands into a directory.
 */
package com.sollezo.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.sollezo.ApplicationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class FileUtils {

    /**
     * Returns a content URI for the file, or null when the file, the activity or its application
     * context is missing. The authority is the package name plus ".provider.CustomFileProvider",
     * so a FileProvider with exactly that authority must be declared, or getUriForFile throws.
     */
    public static Uri getUriFromFile(Activity activity, File file) {

        if (file == null) {
            return null;
        }
        if (activity == null) {
            return null;
        }

        if (activity.getApplicationContext() == null) {
            return null;
        }

        return FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider.CustomFileProvider", file);
    }

    /**
     * Returns bare entry names, not full paths, and prints them to standard output. A path that
     * does not exist, or that points to a regular file, yields an empty list.
     */
    public static ArrayList<String> getListOfFilesInDirectory(String path) {
        File f = new File(path);
        ArrayList<String> fileList = new ArrayList<String>();
        if (f.exists() && f.isDirectory()) {
            // Only a directory has entries to list
            for (File fi : f.listFiles()) {
                fileList.add(fi.getName());
            }
        }
        System.out.println("Available files: " + fileList + ", in path: " + path);
        return fileList;
    }

    /**
     * Deletes children depth-first, because File.delete removes a directory only once it is empty.
     * A null or missing argument is a no-op, and the result of each delete is not reported.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            return;
        }

        if (!fileOrDirectory.exists()) {
            return;
        }

        if (fileOrDirectory.isDirectory()) {
            if (fileOrDirectory.listFiles() != null && fileOrDirectory.listFiles().length > 0) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Recursively copies a file or directory tree. For a directory, the destination is created
     * with mkdir, which needs its parent to already exist, and false comes back only when that
     * creation fails. The results of the nested copies are not checked. For a file, the bytes are
     * copied in 1 KB chunks, any exception prints a stack trace and returns false, and an existing
     * destination file is overwritten.
     */
    public static boolean copyFolder(File src, File dest) {
        if (src.isDirectory()) {
            if (!dest.exists() && !dest.mkdir()) {
                return false;
            }

            String files[] = src.list();
            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyFolder(srcFile, destFile);
            }
            return true;
        } else {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dest);

                byte[] buffer = new byte[1024];

                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                in.close();
                out.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
        }
    }

    /**
     * Closes a possibly null stream and swallows IOException. This lets finally blocks close
     * streams that were already closed, or that were never opened, without masking the original
     * exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Ignored
        }
    }

    /**
     * Reads the whole file line by line, joining the lines with "\n", and parses the text through
     * New Relic's JSONObject instrumentation wrapper. An empty file returns an empty JSONObject
     * instead of failing, while malformed text throws JSONException.
     */
    public static JSONObject getJSONObjectFromJSONFile(File file) throws IOException, JSONException {
        JSONObject jsonObject = new JSONObject();
        FileInputStream inputStream = new FileInputStream(file);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        br.close();
        inputStream.close();

        if (sb.length() > 0) {
            jsonObject = JSONObjectInstrumentation.init(sb.toString());
        }
        return jsonObject;
    }

    /**
     * Copies an asset into targetDirectory, keeping only its last path segment as the file name:
     * "fonts/a.ttf" becomes targetDirectory/a.ttf. An existing file with that name is overwritten,
     * and the new File is returned.
     */
    public static File copyAsset(Context context, String sourceFileInAssets, File targetDirectory) throws IOException {

        File sourceFile = new File(sourceFileInAssets);
        String fileName = sourceFile.getName();

        File fileToPush = new File(targetDirectory, fileName);

        InputStream in = context.getAssets().open(sourceFileInAssets);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileToPush);
            byte[] buff = new byte[1024];
            int read;

            while ((read = in.read(buff, 0, buff.length)) >= 0) {
                out.write(buff, 0, read);
            }
            out.flush();
            out.close();
            in.close();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        return fileToPush;
    }

    /**
     * GUnzip an archive.
     */
    public static void unGzip(File fileToGunzip, File outputDir) throws IOException {
        System.out.println(String.format("Ungzipping %s to dir %s.", fileToGunzip.getAbsolutePath(), outputDir.getAbsolutePath()));

        // Builds the output name by dropping the last three characters, so "bundle.tar.gz" becomes
        // "bundle.tar". The input is therefore expected to end in ".gz".
        final File outputFile = new File(outputDir, fileToGunzip.getName().substring(0, fileToGunzip.getName().length() - 3));

        final FileInputStream fileIn = new FileInputStream(fileToGunzip);
        GZIPInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new GZIPInputStream(fileIn);
            out = new FileOutputStream(outputFile);

            IOUtils.copy(in, out);

            in.close();
            out.close();
        } finally {
            // fileIn is closed separately because the GZIPInputStream constructor can throw before
            // it wraps fileIn. In that case, closing "in" would never reach the file stream.
            closeQuietly(fileIn);
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * UnTar an archive, extracting its entries into the output directory.
     */
    public static void unTar(File fileToUntar, File outputDir) throws IOException, ArchiveException {
        System.out.println(String.format("Untaring %s to dir %s.", fileToUntar.getAbsolutePath(), outputDir.getAbsolutePath()));

        // Compares canonical paths so that ".." segments and symbolic links are resolved. An entry
        // such as "../x" resolves outside outputDir, so the loop aborts with an IOException. An
        // entry that resolves to outputDir itself is accepted.
        final String outputDirPath = outputDir.getCanonicalPath();
        final InputStream is = new FileInputStream(fileToUntar);
        final TarArchiveInputStream debInputStream = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", is);
        TarArchiveEntry entry = null;
        while ((entry = (TarArchiveEntry) debInputStream.getNextEntry()) != null) {
            final File outputFile = new File(outputDir, entry.getName());
            final String outputFilePath = outputFile.getCanonicalPath();
            if (!outputFilePath.equals(outputDirPath) && !outputFilePath.startsWith(outputDirPath + File.separator)) {
                debInputStream.close();
                throw new IOException(String.format("Entry %s is outside of the target dir %s.", entry.getName(), outputDir.getAbsolutePath()));
            }
            if (entry.isDirectory()) {
                System.out.println(String.format("Attempting to write output directory %s.", outputFile.getAbsolutePath()));
                if (!outputFile.exists()) {
                    System.out.println(String.format("Attempting to create output directory %s.", outputFile.getAbsolutePath()));
                    // A directory that cannot be created stops the extraction with
                    // IllegalStateException, not IOException. The tar stream is left open on this
                    // path.
                    if (!outputFile.mkdirs()) {
                        throw new IllegalStateException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
                    }
                }
            } else {
                System.out.println(String.format("Creating output file %s.", outputFile.getAbsolutePath()));
                // Parent directories are created first, because a tar file entry can appear
                // without a preceding entry for its directory.
                outputFile.getParentFile().mkdirs();
                final OutputStream outputFileStream = new FileOutputStream(outputFile);
                // The tar stream yields only the current entry's bytes, so the copy stops at the
                // end of this entry.
                IOUtils.copy(debInputStream, outputFileStream);
                outputFileStream.close();
            }
        }
        debInputStream.close();
    }

    /**
     * Renames the file to its own path followed by the current time in milliseconds, then deletes
     * that renamed file. If the rename fails, the temporary path does not exist, the delete does
     * nothing, and the original file stays in place.
     */
    public static void deleteFile(File targetFile) {
        File temp = new File(targetFile.getAbsolutePath() + System.currentTimeMillis());
        targetFile.renameTo(temp);
        temp.delete();
    }

    public static void copyUrlToFile(Context context, String url, File fullOutputFilePath) throws IOException {
        // A directory target makes the method return silently without opening a connection.
        if (fullOutputFilePath.isDirectory()) {
            return;
        }
        // Only spaces are percent-encoded. Any other character that needs escaping is passed to
        // URL as it is.
        URL uRL = new URL(url.replaceAll(" ", "%20"));
        // The connection is wrapped by both New Relic and Firebase Performance instrumentation
        // before it is cast back to HttpURLConnection.
        HttpURLConnection httpURLConnection = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(URLConnectionInstrumentation.openConnection(uRL.openConnection()));
        httpURLConnection.setRequestProperty("User-agent", "Mozilla/4.0");
        String aT = ApplicationManager.getInstance(context).getAssetsAuthorizationToken();
        String privateDomain = AppConfigurationProvider.getPrivateAssetsDomain();
        // The "Token" authorization header is sent only when an assets token exists and the URL is
        // under the configured private assets domain, so public URLs never receive the token.
        if (!TextUtils.isEmpty(aT) && DocumentUtils.isUnderDomain(url, privateDomain)) {
            httpURLConnection.addRequestProperty("Authorization", "Token " + ApplicationManager.getInstance(context).getAssetsAuthorizationToken());
        }
        httpURLConnection.connect();

        InputStream input = null;
        DataOutputStream dataOutput = null;
        try {
            // getInputStream throws IOException for error responses, so a failed download can
            // leave an empty or partial file at the output path. The connection is disconnected in
            // the finally block in every case.
            input = httpURLConnection.getInputStream();
            FileOutputStream fileOutput = new FileOutputStream(fullOutputFilePath);
            dataOutput = new DataOutputStream(fileOutput);
            // Setup the file transfer
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // Read file from the server and write it to the location specified
            // by the path
            while ((bufferLength = input.read(buffer)) > 0) {
                dataOutput.write(buffer, 0, bufferLength);
            }

            dataOutput.flush();
            dataOutput.close();
            input.close();
        } finally {
            closeQuietly(input);
            closeQuietly(dataOutput);
            httpURLConnection.disconnect();
        }
    }

    /**
     * Does not download anything itself. It uses the value Utils.splitAndGetLast returns for the
     * URL as both document name arguments, then delegates to DocumentUtils.openDocument.
     */
    public static void downloadPdfFile(final Activity context, boolean hasInline, String url, String reference) {
        String documentName = Utils.splitAndGetLast(url);
        DocumentUtils.openDocument(context, hasInline, null, documentName, url, documentName, reference);

    }
}
