/*
 * Runs one background sync pass for WorkManager. When no server URL or token is stored, it ends
 * with success and does nothing. Otherwise it builds a SyncManager from the app's stores and
 * database. It runs an initial sync until the config store reports one done, and a delta sync
 * after that. If the manager's state ends with a lastError, or the sync throws, WorkManager is
 * asked to retry.
 */
package co.misaro.betterpos.sync

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import co.misaro.betterpos.BetterPosApplication
import co.misaro.betterpos.data.remote.RetrofitClient

class PeriodicSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as BetterPosApplication

        val serverUrl = app.serverConfigStore.getServerUrl()
        // Success rather than retry here, so missing configuration causes no retry loop.
        if (serverUrl.isNullOrBlank()) return Result.success()
        if (app.secureTokenStore.getToken() == null) return Result.success()

        val manager = SyncManager(
            RetrofitClient.create(serverUrl, app.secureTokenStore),
            app.database,
            app.serverConfigStore,
            applicationContext.filesDir
        )

        return try {
            if (!app.serverConfigStore.isInitialSyncDone()) {
                manager.performInitialSync(true)
            } else {
                manager.performDeltaSync(true)
            }

            if (manager.state.value.lastError != null) {
                Result.retry()
            } else {
                Result.success()
            }
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        const val UNIQUE_WORK_NAME = "periodic_delta_sync"
    }
}
