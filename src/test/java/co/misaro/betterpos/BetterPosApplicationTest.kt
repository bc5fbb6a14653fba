/*
 * Checks that starting the app installs the crash handler. It also checks that repeated onCreate
 * calls leave exactly one periodic sync under its unique name, still active and repeating every 15
 * minutes.
 */
package co.misaro.betterpos

import androidx.work.WorkManager
import co.misaro.betterpos.sync.PeriodicSyncWorker
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class BetterPosApplicationTest {

    @Test
    fun `the app starts with the crash handler and one unique 15-minute periodic sync, however often it starts`() {
        // Robolectric starts the manifest's Application, as Android does at process start.
        val app = RuntimeEnvironment.getApplication() as BetterPosApplication
        // startsWith also accepts nested or anonymous classes declared inside CrashHandler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(CrashHandler::class.java.name))
        // A second and third process start.
        app.onCreate()
        app.onCreate()

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(PeriodicSyncWorker.UNIQUE_WORK_NAME).get()
        assertEquals(1, work.size)
        // isFinished is false for enqueued, running and blocked work, so the single entry must
        // still be scheduled.
        assertFalse(work[0].state.isFinished)
        assertEquals(TimeUnit.MINUTES.toMillis(15), work[0].periodicityInfo!!.repeatIntervalMillis)
    }
}
