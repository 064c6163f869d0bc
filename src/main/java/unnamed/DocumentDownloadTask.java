package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.interfaces.AssetDownloadListener;
import com.sollezo.meglinks.Meglink;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.utils.StorageUtils;

import java.io.File;

/**
 * Downloads one document for DocumentDownloadProgressFragment and opens it when it is complete.
 * execute(url, filePath, uuid, title): filePath is relative to the event assets storage path. The
 * progress dialog belongs to the fragment; dismissing it removes the fragment. cancel(true) stops
 * the download and leaves no file behind.
 */
public class DocumentDownloadTask extends AsyncTask<String, Integer, Boolean> {

    private final Activity activity;
    private final AssetDownloadListener listener;
    private final ProgressDialog progressDialog;
    private final Meglink meglink;
    private final boolean showAsSubFragment;

    private String url, filePath, uuid, title;

    public DocumentDownloadTask(Activity activity, AssetDownloadListener listener, ProgressDialog progressDialog, Meglink meglink, boolean showAsSubFragment) {
        this.activity = activity;
        this.listener = listener;
        this.progressDialog = progressDialog;
        this.meglink = meglink;
        this.showAsSubFragment = showAsSubFragment;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        url = params.length > 0 ? params[0] : null;
        filePath = params.length > 1 ? params[1] : null;
        uuid = params.length > 2 ? params[2] : null;
        title = params.length > 3 ? params[3] : null;

        if (activity == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
            return false;
        }

        File target = new File(StorageUtils.getInstance().getEventAssetsStoragePath(), filePath);

        final int[] lastPercent = {-1};
        return DocumentUtils.downloadFile(activity, url, target, (done, total) -> {
            if (isCancelled()) {
                return false;
            }
            // The percentage is published only when it changes.
            if (total > 0) {
                int percent = (int) (done * 100 / total);
                if (percent != lastPercent[0]) {
                    lastPercent[0] = percent;
                    publishProgress(percent);
                }
            }
            return true;
        });
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog == null || values.length == 0) {
            return;
        }
        String message = TextUtils.isEmpty(title) ? "" : title + " ";
        progressDialog.setMessage(message + values[0] + "%");
    }

    @Override
    protected void onPostExecute(Boolean success) {
        dismissDialog();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (success == null || !success) {
            Toast.makeText(activity, LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
            return;
        }

        // The file is in place now, so this shows it instead of downloading again.
        DocumentUtils.openDocument(activity, showAsSubFragment, meglink, title, url, filePath, uuid);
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
