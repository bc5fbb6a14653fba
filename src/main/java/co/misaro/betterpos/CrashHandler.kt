/*
 * Turns any uncaught exception on any thread into a text report holding the time, build version,
 * thread name and stack trace. It stores that report in private preferences before the process is
 * killed. readLastCrash reads back whatever report was stored most recently.
 */
package co.misaro.betterpos

import android.app.Application
import android.content.Context
import android.content.Intent
import co.misaro.betterpos.ui.CrashReportActivity
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

/**
 * Catches uncaught exceptions, persists the report to SharedPreferences,
 * launches [CrashReportActivity] in a fresh task and then kills the process.
 */
object CrashHandler {

    private const val PREFS_NAME = "betterpos_crash_prefs"
    private const val KEY_LAST_CRASH = "last_crash_stacktrace"

    fun install(app: Application) {
        // Replaces the default handler without keeping or calling the previous one, so this lambda
        // is the only default handling once install runs.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val report = buildString {
                    appendLine("Max Retail POS crash report")
                    appendLine("Time: ${Date()}")
                    appendLine("Version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                    appendLine("Thread: ${thread.name}")
                    appendLine()
                    append(sw.toString())
                }
                // commit() writes synchronously, so the report is on disk before killProcess
                // below; an asynchronous apply() could be lost when the process dies.
                app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LAST_CRASH, report)
                    .commit()

                // NEW_TASK is required to start an activity from an Application context, and
                // CLEAR_TASK drops the crashed task's existing activity stack.
                val intent = Intent(app, CrashReportActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                app.startActivity(intent)
            } catch (_: Throwable) {
                // Never let the crash handler itself crash.
            }
            // Hard-exit so we don't leave a half-initialized process around.
            android.os.Process.killProcess(android.os.Process.myPid())
            // Fallback that ends the JVM if the process is still running after killProcess.
            System.exit(10)
        }
    }

    /**
     * Returns null until a crash has been recorded. Each crash overwrites the report under the
     * same key, and nothing here clears it.
     */
    fun readLastCrash(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_CRASH, null)
    }
}
