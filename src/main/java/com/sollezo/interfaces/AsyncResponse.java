package com.sollezo.interfaces;

/**
 * Callback of the tasks that resolve a link (GetFinalRedirectLinkAsyncTask) or download details.
 * Fragments hand both calls on to their BaseActivity, which opens or downloads the result.
 */
public interface AsyncResponse {

    /**
     * The task is over, whatever its outcome. Progress shown for it can be dismissed.
     */
    void onAsyncResponseProcessFinish();

    /**
     * The task produced a result: the final URL of a link, and the link or file name it started
     * from.
     */
    void processAsyncResponseFinish(String output, String fileName);
}
