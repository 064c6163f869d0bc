package com.sollezo.documents;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.interfaces.DocumentsDownloadListener;
import com.sollezo.listview.ListViewFragment;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Brings the files of the selected documents onto the device before the documents edit mode
 * shares or downloads them; the listener then does the action on the local files. Files already
 * on the device are kept, documents that may not be downloaded are left out of a download.
 * Deleting needs no files, so it finishes at once. cancel(true) stops after the current file and
 * leaves no part of it behind.
 */
public class BulkDocumentDownloadAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private final Activity activity;
    private final DocumentsDownloadListener listener;
    private final ArrayList<String> uuids;
    private final ListViewFragment.DocumentsAction documentsAction;

    public BulkDocumentDownloadAsyncTask(Activity activity, DocumentsDownloadListener listener, ArrayList<String> uuids, ListViewFragment.DocumentsAction documentsAction) {
        this.activity = activity;
        this.listener = listener;
        // The selection may change while the task runs.
        this.uuids = uuids != null ? new ArrayList<>(uuids) : new ArrayList<>();
        this.documentsAction = documentsAction;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (activity == null || documentsAction == null) {
            return false;
        }

        if (documentsAction == ListViewFragment.DocumentsAction.DELETE) {
            return true;
        }

        for (String uuid : uuids) {
            if (isCancelled()) {
                return false;
            }

            if (documentsAction == ListViewFragment.DocumentsAction.DOWNLOAD && !DocumentUtils.canDownloadDocument(activity, uuid)) {
                continue;
            }
            if (documentsAction == ListViewFragment.DocumentsAction.SHARE && !DocumentUtils.canShareDocument(activity, uuid)) {
                continue;
            }

            ContentValues document = DBQueriesProvider.getDocumentFirstRowQuery(activity, uuid).toContentValues(activity);
            if (document == null) {
                continue;
            }

            String url = document.getAsString(EntityColumns.FILE_FULL_URL);
            if (TextUtils.isEmpty(url) || DocumentUtils.isDocumentDownloaded(url)) {
                continue;
            }

            File target = new File(StorageUtils.getInstance().getEventAssetsStoragePath(), DocumentUtils.getFinalFilePath(url));
            if (!DocumentUtils.downloadFile(activity, url, target, (done, total) -> !isCancelled())) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDocumentsDownloadFinished(success != null && success, documentsAction);
        }
    }

    @Override
    protected void onCancelled(Boolean success) {
        if (listener != null) {
            listener.onDocumentsDownloadCanceled();
        }
    }
}
