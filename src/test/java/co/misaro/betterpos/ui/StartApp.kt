package co.misaro.betterpos.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.misaro.betterpos.R
import org.junit.Test
import org.junit.runner.RunWith
import co.misaro.betterpos.AppTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command (not part of the test run): starts the stub backend, launches the app
 * from the manifest's launcher activity with the first-run server setting pointing at the stub, and
 * prints what the screens show. The web page's part (signing in) is played as in the tests.
 */
@RunWith(AppTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val run = AppRun()
        try {
            println("Stub backend: ${run.url}")
            val server = run.launchServerScreen()
            run.waitUntil("MainActivity started") { server.isFinishing }
            println("[Server screen] ${server.findViewById<TextView>(R.id.versionTextView).text}")
            println("  server address: ${server.findViewById<EditText>(R.id.serverUrlEditText).text}")
            println("  error: ${server.findViewById<TextView>(R.id.errorTextView).text.ifEmpty { "(none)" }}")
            val main = run.startMain(run.nextStarted()!!)
            println("[MainActivity] first page: ${main.webView.shadow.lastLoadedUrl}")
            pill(run, main)

            println("[Web page] admin signs in; the POS page finishes loading")
            run.signIn(main, awaitSync = false)
            var shown = ""
            run.waitUntil("the initial sync") {
                val overlay = if (run.shown(main, R.id.initialSyncOverlay)) listOf(
                    R.id.initialSyncTitle, R.id.initialSyncMessage, R.id.initialSyncCounts,
                ).joinToString(" | ") { run.text(main, it) } else "(hidden)"
                if (overlay != shown) println("[Initial-sync overlay] $overlay")
                shown = overlay
                run.text(main, R.id.initialSyncTitle) == run.app.getString(R.string.initial_sync_done) ||
                    run.shown(main, R.id.initialSyncRetry)
            }
            pill(run, main)
        } finally {
            run.close()
        }
    }

    private fun pill(run: AppRun, main: MainActivity) {
        val colour = mapOf(
            run.colour(R.color.status_online) to "online", run.colour(R.color.status_offline) to "offline",
            run.colour(R.color.status_syncing) to "syncing",
        )[run.dotColour(main)]
        // A tap shows the summary (and asks for a sync).
        main.findViewById<View>(R.id.syncStatusButton).performClick()
        println("[Status pill] $colour: ${ShadowToast.getTextOfLatestToast()}")
        run.waitUntil("the sync's end") { !main.syncManager.state.value.isSyncing }
    }
}
