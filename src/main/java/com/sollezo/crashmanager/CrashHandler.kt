/*
 * Installs AppExceptionHandler as the process-wide default uncaught exception handler. It gives it
 * the handler that was the default beforehand, plus whatever getDefaultUncaughtExceptionHandler
 * returns right after a no-op handler is installed; any exception during setup is only printed.
 */
package com.sollezo.crashmanager

import android.app.Application

object CrashHandler {

    fun setupCrashHandler(application: Application) {
        try {
            val systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
            val noOpExceptionHandler = NoOpExceptionHandler
            Thread.setDefaultUncaughtExceptionHandler(noOpExceptionHandler)
            val crashlyticsHandler = Thread.getDefaultUncaughtExceptionHandler()

            Thread.setDefaultUncaughtExceptionHandler(
                AppExceptionHandler(
                    systemExceptionHandler,
                    crashlyticsHandler,
                    application
                )
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Exception handler that ignores every exception it receives.
     */
    private object NoOpExceptionHandler : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, e: Throwable) {
        }
    }
}
