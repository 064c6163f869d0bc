/*
 * Stand-in for the old Android support library's ContextCompat (com.android.support:support-compat),
 * which the app does not use but LeakCanary 1.6.3 calls when it has found a retained activity or
 * fragment: HeapAnalyzerService.runAnalysis and AbstractAnalysisResultService start their services
 * through ContextCompat.startForegroundService. Without the class, the first leak LeakCanary
 * reports ends the app's main thread with a NoClassDefFoundError. Only that member is here, doing
 * what the support library does.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
