/*
 * Shows a spinner progress dialog while a DocumentDownloadTask downloads one document. Callers
 * fill the public fields and call the setters before the dialog is created, because onCreateDialog
 * reads them to build the dialog and start the task. onSaveInstanceState keeps all of them except
 * listener, so a recreated fragment restarts the download with the same arguments. The task is
 * cancelled when the fragment is destroyed, and a user cancel also deletes the partly written
 * file.
 */
package com.sollezo.documents;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sollezo.interfaces.AssetDownloadListener;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.StorageUtils;

import java.io.File;

import unnamed.DocumentDownloadTask;

public class DocumentDownloadProgressFragment extends DialogFragment {

    private DocumentDownloadTask downloadTask;
    public AssetDownloadListener listener;

    private boolean showAsSubFragment;

    /**
     * filePath is relative to the event assets storage path, as onCancel resolves it.
     */
    public String url, filePath, uuid, title;
    private Meglink meglink;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Created again by the system: the download starts anew from the saved fields.
            url = savedInstanceState.getString("url");
            filePath = savedInstanceState.getString("filePath");
            uuid = savedInstanceState.getString("uuid");
            title = savedInstanceState.getString("title");
            meglink = savedInstanceState.getParcelable("meglink");
            showAsSubFragment = savedInstanceState.getBoolean("showAsSubFragment");
        }
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light);

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        // The document title is the only text the progress dialog shows.
        progressDialog.setMessage(title);

        // The task receives the dialog and listener with the meglink and sub-fragment flag; the
        // four strings go to execute in the order url, filePath, uuid, title.
        downloadTask = new DocumentDownloadTask(getActivity(), listener,
                progressDialog, meglink, showAsSubFragment);
        // A new task starts every time the dialog is created; the one before was cancelled when
        // its fragment was destroyed.
        downloadTask.execute(url, filePath, uuid, title);

        return progressDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
        outState.putString("filePath", filePath);
        outState.putString("uuid", uuid);
        outState.putString("title", title);
        outState.putParcelable("meglink", meglink);
        outState.putBoolean("showAsSubFragment", showAsSubFragment);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the user cancels the dialog, such as with Back or a touch outside.
        super.onCancel(dialog);

        // Cancel loading data
        downloadTask.cancel(true);

        // Delete canceled download file
        File file = new File(StorageUtils.getInstance().getEventAssetsStoragePath(), filePath);
        // The file is deleted only if it exists, which covers a cancel before anything was
        // written.
        if (file.exists()) {
            file.delete();
        }

    }

    /**
     * Like the public fields, this has effect only if set before onCreateDialog runs.
     */
    public void setMeglink(Meglink meglink) {
        this.meglink = meglink;
    }

    public void setShowAsSubFragment(boolean showAsSubFragment) {
        this.showAsSubFragment = showAsSubFragment;
    }
}
