package com.sollezo.interfaces;

import com.sollezo.listview.ListViewFragment;

/**
 * Result of a bulk download of the selected documents (BulkDocumentDownloadAsyncTask).
 */
public interface DocumentsDownloadListener {

    void onDocumentsDownloadCanceled();

    /**
     * @param success         false when the download failed
     * @param documentsAction the action the documents were downloaded for
     */
    void onDocumentsDownloadFinished(boolean success, ListViewFragment.DocumentsAction documentsAction);
}
