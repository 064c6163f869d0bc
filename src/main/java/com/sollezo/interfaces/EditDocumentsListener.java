package com.sollezo.interfaces;

import com.sollezo.listview.ListViewFragment;

/**
 * Receives the action picked in the documents edit mode for the selected documents.
 */
public interface EditDocumentsListener {

    void onDocumentAction(ListViewFragment.DocumentsAction documentsAction);
}
