/*
 * Stand-in for the AsyncJob library (com.arasthel:asyncjob-library), which no registry serves.
 * Written from the app's calls alone: a job runs on a background executor, and a job is handed to
 * the main thread through its Looper.
 */
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;

public class AsyncJob {

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface OnMainThreadJob {
        void doInUIThread();
    }

    public static void doInBackground(OnBackgroundJob job, ExecutorService executor) {
        executor.submit(job::doOnBackground);
    }

    public static void doOnMainThread(OnMainThreadJob job) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            job.doInUIThread();
        } else {
            new Handler(Looper.getMainLooper()).post(job::doInUIThread);
        }
    }
}
