package com.sollezo.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.dialogs.MegDialogManager;
import com.sollezo.documents.DocumentDownloadProgressFragment;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.fragments.ImageFragment;
import com.sollezo.fragments.VideoFragment;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Documents of the current event: where their files are kept, who may open, share or download
 * them, and how they are fetched and shown. A document's file lives under the event assets
 * storage path, at the path of its URL (see getFinalFilePath), so every screen finds the same
 * local copy.
 */
public class DocumentUtils {

    /**
     * Event preference set once the documents password was entered correctly.
     */
    private static final String DOCUMENTS_AUTHENTICATED_KEY = "documentsAuthenticated";

    private static final String DOCUMENT_DOWNLOAD_FRAGMENT_TAG = "document_download_progress";

    private static final String FILETYPE_PDF = "pdf";
    private static final String FILETYPE_IMAGE = "image";
    private static final String FILETYPE_VIDEO = "video";
    private static final String FILETYPE_AUDIO = "audio";

    /**
     * Called once a map file is on the device. result is the local path of the file, url the
     * address it came from and subtitle the floor title the download was started with.
     */
    public interface MapDownloadListener {
        void onMapDownloaded(String result, String url, String subtitle);
    }

    /**
     * Told of each chunk written by downloadFile. Returning false stops the download, which then
     * counts as failed. total is -1 when the server sends no length.
     */
    public interface DownloadProgressListener {
        boolean onDownloadProgress(long done, long total);
    }

    /* FILES */

    /**
     * The path of the URL without scheme, host, query and fragment, relative to the event assets
     * storage path: "http://host:8085/assets/expo/a.pdf?v=2" gives "assets/expo/a.pdf". Empty,
     * "." and ".." segments are dropped, so the result never leaves the assets folder. A URL
     * without a path is named after its host. Returns null for an empty URL.
     */
    public static String getFinalFilePath(String url) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
            return null;
        }

        Uri uri = Uri.parse(url.trim());
        String path = uri.getPath();

        StringBuilder finalPath = new StringBuilder();
        if (path != null) {
            for (String segment : path.split("/")) {
                if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                    continue;
                }
                if (finalPath.length() > 0) {
                    finalPath.append("/");
                }
                finalPath.append(segment);
            }
        }

        if (finalPath.length() == 0) {
            return TextUtils.isEmpty(uri.getHost()) ? null : uri.getHost();
        }

        return finalPath.toString();
    }

    /**
     * True when a non-empty file for this URL is in the event assets folder. Downloads are written
     * to a temporary file first, so a file found here is complete.
     */
    public static boolean isDocumentDownloaded(String url) {
        File file = getDocumentFile(url);
        return file != null && file.isFile() && file.length() > 0;
    }

    private static File getDocumentFile(String url) {
        String finalFilePath = getFinalFilePath(url);
        if (finalFilePath == null) {
            return null;
        }
        return new File(StorageUtils.getInstance().getEventAssetsStoragePath(), finalFilePath);
    }

    /**
     * Headers for a request to url: the asset service's token goes along only to URLs under the
     * private assets domain, as FileUtils.copyUrlToFile does. Spaces are encoded. Returns null for
     * an empty URL, which Glide shows as its placeholder.
     */
    public static GlideUrl getUrlWithHeaders(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        LazyHeaders.Builder headers = new LazyHeaders.Builder();

        String token = ApplicationManager.getInstance(context).getAssetsAuthorizationToken();
        String privateDomain = AppConfigurationProvider.getPrivateAssetsDomain();
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(privateDomain) && isUnderDomain(url, privateDomain)) {
            headers.addHeader("Authorization", "Token " + token);
        }

        return new GlideUrl(url.replaceAll(" ", "%20"), headers.build());
    }

    /**
     * True when url starts with domain and the domain's host ends there, so the token does not go
     * to another host whose name merely begins with the same text.
     */
    public static boolean isUnderDomain(String url, String domain) {
        if (!url.startsWith(domain)) {
            return false;
        }
        if (domain.endsWith("/") || url.length() == domain.length()) {
            return true;
        }
        char next = url.charAt(domain.length());
        return next == '/' || next == '?' || next == '#';
    }

    /**
     * Downloads url into target. The bytes go to "<target>.download" first, which is renamed to
     * target once complete and deleted on any failure or stop, so target never holds part of a
     * file. Redirects are followed; the headers of getUrlWithHeaders go to the first address only.
     * Runs on the calling thread.
     *
     * @return true when target holds the downloaded file
     */
    public static boolean downloadFile(Context context, String url, File target, DownloadProgressListener progressListener) {
        GlideUrl glideUrl = getUrlWithHeaders(context, url);
        if (glideUrl == null || target == null) {
            return false;
        }

        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        File temporaryFile = new File(target.getAbsolutePath() + ".download");
        CustomHttpUrlFetcher fetcher = new CustomHttpUrlFetcher(glideUrl);
        boolean complete = false;

        try {
            CustomHttpUrlFetcher.HttpUrlFetcher response = fetcher.loadData();
            InputStream input = response.getInputStream();
            if (input == null) {
                return false;
            }

            long total = response.getContentLength();
            long done = 0;

            OutputStream output = new FileOutputStream(temporaryFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    done += read;
                    if (progressListener != null && !progressListener.onDownloadProgress(done, total)) {
                        return false;
                    }
                }
            } finally {
                output.close();
            }

            // A length the server announced must have arrived in full.
            if (total > 0 && done != total) {
                return false;
            }

            if (target.exists()) {
                target.delete();
            }
            complete = temporaryFile.renameTo(target);
            return complete;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            fetcher.cleanup();
            if (!complete && temporaryFile.exists()) {
                temporaryFile.delete();
            }
        }
    }

    /* LOCK AND PERMISSIONS */

    /**
     * Documents are locked while the event has a non-empty documents password that was not yet
     * entered on this device. A link with ignore_password=true opens them anyway.
     */
    public static boolean documentsLocked(Context context, Meglink meglink) {
        if (context == null) {
            return false;
        }

        if (!CurrentEventConfigurationProvider.isDocumentsPasswordEnabled()) {
            return false;
        }

        if (TextUtils.isEmpty(CurrentEventConfigurationProvider.getDocumentsPasswordValue())) {
            return false;
        }

        if (meglink != null && Boolean.parseBoolean(meglink.getMeglinkParameterValue(MeglinkUtils.MeglinkParams.ignore_password.name()))) {
            return false;
        }

        return !EventsManager.getEventSharedPreferences(context).getBoolean(DOCUMENTS_AUTHENTICATED_KEY, false);
    }

    /**
     * Kept per event, so every event asks for its own documents password once.
     */
    public static void setDocumentAuthenticated(Context context, boolean authenticated) {
        if (context == null) {
            return;
        }
        EventsManager.getEventSharedPreferences(context).edit().putBoolean(DOCUMENTS_AUTHENTICATED_KEY, authenticated).apply();
    }

    /**
     * The document's share flag decides. A file that is no document of the event (a PDF link, a
     * news attachment) carries no restriction.
     */
    public static boolean canShareDocument(Context context, String uuid) {
        ContentValues document = getDocumentValues(context, uuid);
        return document == null || isFlagSet(document, EntityColumns.SHARE);
    }

    /**
     * The document's download flag decides, as canShareDocument does for sharing.
     */
    public static boolean canDownloadDocument(Context context, String uuid) {
        ContentValues document = getDocumentValues(context, uuid);
        return document == null || isFlagSet(document, EntityColumns.DOWNLOAD);
    }

    /**
     * The document's address, for sharing as text: only for a document that may be shared and
     * whose file is public, null otherwise.
     */
    public static String getShareableFileUrl(Context context, String uuid) {
        ContentValues document = getDocumentValues(context, uuid);
        if (document == null) {
            return null;
        }

        if (!isFlagSet(document, EntityColumns.SHARE) || !isFlagSet(document, EntityColumns.PUBLIC)) {
            return null;
        }

        String url = document.getAsString(EntityColumns.FILE_FULL_URL);
        return TextUtils.isEmpty(url) ? null : url;
    }

    /**
     * A flag column missing from the table counts as set, as the columns default to 1.
     */
    private static boolean isFlagSet(ContentValues document, String column) {
        if (!document.containsKey(column) || document.get(column) == null) {
            return true;
        }
        Integer value = document.getAsInteger(column);
        return value == null || value != 0;
    }

    /**
     * The accessible DOCUMENT row with this uuid, or null.
     */
    private static ContentValues getDocumentValues(Context context, String uuid) {
        if (context == null || TextUtils.isEmpty(uuid)) {
            return null;
        }

        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT;
        String selection = DBQueriesProvider.getAccessQuery(context, entity, EntityColumns.UUID + " = ?");

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DatabaseUtils.getContentUri(entity), null, selection, new String[]{uuid}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, values);
            return values;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /* OPENING */

    /**
     * Opens the document with this uuid: asks for the documents password first while documents
     * are locked (the right password opens the document through its detail link), otherwise opens
     * its file as openDocument does. title replaces the document's own title when given.
     */
    public static void downloadDocumentFromUuid(Activity activity, boolean embedded, Meglink meglink, String uuid, String title) {
        if (activity == null || TextUtils.isEmpty(uuid)) {
            return;
        }

        if (documentsLocked(activity, meglink)) {
            Meglink documentMeglink = new Meglink(MeglinkUtils.getDetailViewMeglink(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT, uuid));
            documentMeglink.setShowAsFullScreen(!embedded);
            new MegDialogManager(activity).showDocumentsAuthenticationDialog(null, documentMeglink);
            return;
        }

        ContentValues document = getDocumentValues(activity, uuid);
        if (document == null || TextUtils.isEmpty(document.getAsString(EntityColumns.FILE_FULL_URL))) {
            Toast.makeText(activity, LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
            return;
        }

        String documentTitle = !TextUtils.isEmpty(title) ? title : document.getAsString(EntityColumns.TITLE);

        openDocument(activity, embedded, meglink, documentTitle, document.getAsString(EntityColumns.FILE_FULL_URL), document.getAsString(EntityColumns.FILE), uuid);
    }

    /**
     * Shows the document at url. A file not yet on the device is downloaded first under a
     * progress dialog that can be cancelled; the download opens it when done. An image goes to
     * ImageFragment, a video to VideoFragment, audio and, when the event opens documents outside
     * the app, every type to another app. A PDF opens in the app: embedded in a MuPDFFragment, or
     * full screen in PDFActivity at the page last read. documentName names the document when there
     * is no title.
     */
    public static void openDocument(Activity activity, boolean embedded, Meglink meglink, String title, String url, String documentName, String uuid) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }

        String documentTitle = !TextUtils.isEmpty(title) ? title : documentName;

        // A path on the device is shown as it is.
        File file = new File(url);
        if (URLUtil.isNetworkUrl(url) || !file.isFile()) {
            file = getDocumentFile(url);
        }

        if (file == null) {
            return;
        }

        if (!file.isFile() || file.length() == 0) {
            if (!URLUtil.isNetworkUrl(url)) {
                Toast.makeText(activity, LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
                return;
            }
            showDownloadProgress(activity, embedded, meglink, documentTitle, url, uuid);
            return;
        }

        String fileType = getDocumentFileType(activity, uuid, file.getName());

        if (FILETYPE_AUDIO.equals(fileType) || CurrentEventConfigurationProvider.isOpenDocumentsOutsideAppEnabled()) {
            openDocumentInOtherApp(activity, file);
        } else if (FILETYPE_IMAGE.equals(fileType)) {
            ImageFragment fragment = ImageFragment.newInstance(meglink, documentTitle, file.getAbsolutePath(), url, uuid);
            showDocumentFragment(activity, fragment, meglink, documentTitle, embedded);
        } else if (FILETYPE_VIDEO.equals(fileType)) {
            VideoFragment fragment = VideoFragment.newInstance(documentTitle);
            fragment.setVideoPath(file.getAbsolutePath());
            fragment.setUrl(url);
            fragment.setUuid(uuid);
            fragment.setWelcomeVideo(false);
            showDocumentFragment(activity, fragment, meglink, documentTitle, embedded);
        } else if (embedded) {
            FragmentUtils.openMuPDFFragment(activity, meglink, file.getAbsolutePath(), uuid, url, documentTitle, true);
        } else {
            int page = EventsManager.getEventSharedPreferences(activity).getInt(file.getAbsolutePath(), 0);
            FragmentUtils.startPDFActivity(activity, meglink, file.getAbsolutePath(), uuid, url, page);
        }
    }

    private static void showDownloadProgress(Activity activity, boolean embedded, Meglink meglink, String title, String url, String uuid) {
        if (activity.isFinishing()) {
            return;
        }

        DocumentDownloadProgressFragment progressFragment = new DocumentDownloadProgressFragment();
        progressFragment.url = url;
        progressFragment.filePath = getFinalFilePath(url);
        progressFragment.uuid = uuid;
        progressFragment.title = title;
        progressFragment.setMeglink(meglink);
        progressFragment.setShowAsSubFragment(embedded);
        progressFragment.show(activity.getFragmentManager(), DOCUMENT_DOWNLOAD_FRAGMENT_TAG);
    }

    private static void showDocumentFragment(Activity activity, BaseFragment fragment, Meglink meglink, String title, boolean embedded) {
        fragment.setTitle(title);
        fragment.setShowSubFragment(embedded);
        fragment.setClearSubContainer(embedded);
        FragmentLauncher.addFragmentToBackStack(activity, fragment, meglink, true);
    }

    /**
     * The document's filetype column (pdf, image, video, audio); for a file that is no document,
     * the type its extension names.
     */
    private static String getDocumentFileType(Context context, String uuid, String fileName) {
        ContentValues document = getDocumentValues(context, uuid);
        if (document != null && !TextUtils.isEmpty(document.getAsString(EntityColumns.FILETYPE))) {
            return document.getAsString(EntityColumns.FILETYPE).toLowerCase();
        }

        String mimeType = getMimeType(fileName);
        if (mimeType == null) {
            return FILETYPE_PDF;
        }
        if (mimeType.startsWith("image/")) {
            return FILETYPE_IMAGE;
        }
        if (mimeType.startsWith("video/")) {
            return FILETYPE_VIDEO;
        }
        if (mimeType.startsWith("audio/")) {
            return FILETYPE_AUDIO;
        }
        return FILETYPE_PDF;
    }

    private static String getMimeType(String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return null;
        }
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private static void openDocumentInOtherApp(Activity activity, File file) {
        try {
            Uri uri = FileUtils.getUriFromFile(activity, file);
            if (uri == null) {
                return;
            }

            String mimeType = getMimeType(file.getName());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(activity, LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
        }
    }

    /* MAPS */

    /**
     * Downloads a map file into the event assets folder under a progress dialog titled with the
     * floor's subtitle, then tells the listener with the local path. A failed download shows an
     * error and does not call the listener, which would only ask for the same file again.
     * Cancelling the dialog stops the download.
     */
    public static void downloadMap(Activity activity, boolean showOverMenu, String subtitle, String url, MapDownloadListener listener) {
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(url)) {
            return;
        }

        File target = getDocumentFile(url);
        if (target == null) {
            return;
        }

        new MapDownloadTask(activity, subtitle, url, target, listener).execute();
    }

    private static class MapDownloadTask extends AsyncTask<Void, Void, Boolean> {

        private final Activity activity;
        private final String subtitle;
        private final String url;
        private final File target;
        private final MapDownloadListener listener;
        private ProgressDialog progressDialog;

        MapDownloadTask(Activity activity, String subtitle, String url, File target, MapDownloadListener listener) {
            this.activity = activity;
            this.subtitle = subtitle;
            this.url = url;
            this.target = target;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(!TextUtils.isEmpty(subtitle) ? subtitle : LocalizationManager.getString("download"));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(dialog -> cancel(true));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return downloadFile(activity, url, target, (done, total) -> !isCancelled());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dismissDialog();

            if (activity.isFinishing()) {
                return;
            }

            if (success == null || !success) {
                Toast.makeText(activity, LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
                return;
            }

            if (listener != null) {
                listener.onMapDownloaded(target.getAbsolutePath(), url, subtitle);
            }
        }

        @Override
        protected void onCancelled(Boolean success) {
            dismissDialog();
        }

        private void dismissDialog() {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                // The activity's window is gone already.
                e.printStackTrace();
            }
        }
    }
}
