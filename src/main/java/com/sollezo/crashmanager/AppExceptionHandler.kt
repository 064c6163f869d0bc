/*
 * Decides what happens when an uncaught exception ends the app: it either relaunches the events
 * list or passes the crash on, then terminates the process. Activity lifecycle callbacks
 * registered at construction keep track of the most recently started activity, and the crash path
 * reads that activity's launch intent. A relaunch writes a restart flag and the exception into the
 * new intent. If the next crash carries that flag and matches the stored exception, the handler
 * stops relaunching and hands the crash to the system handler, so a crash that repeats on startup
 * does not loop forever.
 */
package com.sollezo.crashmanager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.sollezo.MultiEventsApplication
import com.sollezo.main.EventsListActivity

class AppExceptionHandler(
    val systemHandler: Thread.UncaughtExceptionHandler,
    val crashlyticsHandler: Thread.UncaughtExceptionHandler,
    application: Application
) : Thread.UncaughtExceptionHandler {

    /**
     * Activity used to read the crash extras and to launch the restart; it is null when no
     * activity is in the started state.
     */
    private var lastStartedActivity: Activity? = null
    /**
     * Incremented on every start and decremented on every stop, so it reaches zero once all
     * activities are in the background.
     */
    private var startedActivityCount: Int = 0

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

            override fun onActivityStarted(activity: Activity?) {
                startedActivityCount++
                lastStartedActivity = activity
            }

            override fun onActivityStopped(activity: Activity?) {
                startedActivityCount--

                if (startedActivityCount <= 0) {
                    lastStartedActivity = null
                }
            }

            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {

            }

            override fun onActivityResumed(activity: Activity?) {

            }

            override fun onActivityPaused(activity: Activity?) {
            }

            override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
            }

            override fun onActivityDestroyed(activity: Activity?) {
            }
        })
    }

    /**
     * Reads the field once into a local, so the value checked for null is the same one used
     * afterwards.
     */
    override fun uncaughtException(thread: Thread?, caughtError: Throwable) {
        val lastActivity = lastStartedActivity

        when {
            lastActivity != null -> {
                val intent = lastActivity.intent

                val isRestartFlagEnabled = intent.getBooleanExtra("APP_CRASHED_RESTARTED_EXTRA", false)

                // This extra is present only if the activity was launched by createRestartIntent;
                // otherwise it is null and isSameException returns false.
                val lastCaughtException = intent.getSerializableExtra("APP_CRASHED_LAST_EXCEPTION_EXTRA") as Throwable?
                val isDoubleCrash = isRestartFlagEnabled && isSameException(caughtError, lastCaughtException)

                // Matching a restarted activity's stored exception means the restart did not help,
                // so the process is left to the system handler instead of relaunching again.
                if (isDoubleCrash) {
                    val logTag = "AppExceptionHandler"
                    val logMessage = "The system exception handler will handle the caught exception."
                    Log.e(logTag, logMessage)

                    runAndExit {
                        systemHandler.uncaughtException(thread, caughtError)
                    }
                } else {
                    val logTag = "UncaughtAppException"
                    val logMessage = caughtError.message ?: caughtError.toString()

                    Log.e(logTag, logMessage)

                    // Reports first, then finishes the crashed activity and starts the restart
                    // intent before runAndExit kills the process.
                    runAndExit {
                        // send exception to crashlytics
                        crashlyticsHandler.uncaughtException(thread, caughtError)

                        lastActivity.finish()
                        val context = lastActivity.applicationContext
                        val newIntent = createRestartIntent(context, caughtError)
                        lastActivity.startActivity(newIntent)
                    }
                }
            }
            else -> {
                // With no foreground activity nothing is relaunched; the crash goes to both
                // handlers in turn.
                runAndExit {
                    // send exception to crashlytics
                    crashlyticsHandler.uncaughtException(thread, caughtError)
                    systemHandler.uncaughtException(thread, caughtError)
                }
            }
        }
    }

    /**
     * Requires the application context to be a MultiEventsApplication, otherwise the cast throws;
     * the last visited meglink is carried over so the restarted screen can receive it.
     */
    private fun createRestartIntent(context: Context, exception: Throwable): Intent {
        val lastVisitedMeglink = (context as MultiEventsApplication).lastVisitedMeglink

        val newIntent = Intent(context, EventsListActivity::class.java)
        newIntent.action = "APP_CRASHED_INTENT_ACTION"
        newIntent.putExtra("APP_CRASHED_RESTARTED_EXTRA", true)
        newIntent.putExtra("APP_CRASHED_MEGLINK_EXTRA", lastVisitedMeglink)
        newIntent.putExtra("APP_CRASHED_LAST_EXCEPTION_EXTRA", exception)
        // NEW_TASK is needed because the activity is started during a crash; CLEAR_TASK removes
        // the old task's activities before the events list opens.
        newIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        return newIntent
    }

    private fun isSameException(e1: Throwable, e2: Throwable?): Boolean {
        if (e2 == null) {
            return false
        }

        // Two crashes count as equal when they share the exception class, the top stack frame and
        // the message; for example, two NullPointerExceptions with null messages thrown at the
        // same frame match.
        val isSameException = e1.javaClass == e2.javaClass
                && e1.stackTrace[0] == e2.stackTrace.firstOrNull()
                && e1.message == e2.message

        return isSameException
    }

    /**
     * Runs the block and then always ends the process with exit status 10, whatever the block did.
     */
    private fun runAndExit(function: () -> Unit) {
        function()
        System.exit(10)
    }
}
