/*
 * Sets up app-wide objects and background work once per process. The encrypted database and three
 * preference stores are created lazily on first access, so onCreate does no storage work. onCreate
 * installs the crash handler first, then registers periodic sync.
 */
package co.misaro.betterpos

import android.app.Application
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.prefs.SavedCredentialsStore
import co.misaro.betterpos.data.prefs.SecureTokenStore
import co.misaro.betterpos.data.prefs.ServerConfigStore
import co.misaro.betterpos.sync.PeriodicSyncWorker
import java.util.concurrent.TimeUnit

class BetterPosApplication : Application() {

    /**
     * Delegates to AppDatabase.getInstance, so this property and any direct caller of getInstance
     * share one database object, opened on first read.
     */
    val database: AppDatabase by lazy { AppDatabase.getInstance(this) }
    val serverConfigStore: ServerConfigStore by lazy { ServerConfigStore(this) }
    val secureTokenStore: SecureTokenStore by lazy { SecureTokenStore(this) }
    val savedCredentialsStore: SavedCredentialsStore by lazy { SavedCredentialsStore(this) }

    override fun onCreate() {
        super.onCreate()
        // Installed before scheduling, so an exception thrown while scheduling is already captured
        // as a crash report.
        CrashHandler.install(this)
        schedulePeriodicSync()
    }

    private fun schedulePeriodicSync() {
        // 15 minutes is the shortest period WorkManager allows. Runs only when a network is
        // connected, and a failed run retries after exponentially growing delays starting from 1
        // minute.
        val request = PeriodicWorkRequestBuilder<PeriodicSyncWorker>(
            15, TimeUnit.MINUTES
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                1, TimeUnit.MINUTES
            )
            .build()

        // KEEP leaves an already enqueued request with this name untouched, so calling this on
        // every launch neither resets the schedule nor adds a second worker.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            PeriodicSyncWorker.UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}
