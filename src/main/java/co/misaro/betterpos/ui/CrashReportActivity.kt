package co.misaro.betterpos.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import co.misaro.betterpos.CrashHandler
import co.misaro.betterpos.R
import co.misaro.betterpos.databinding.ActivityCrashReportBinding

/**
 * Shows the last crash report recorded by [CrashHandler].
 *
 * Displays the last crash report so the merchant (or our support team)
 * can see what happened.
 *
 * Exposes three actions:
 *  - Copy — puts the full report on the clipboard.
 *  - Share — opens the system share sheet with the report as text.
 *  - Close — finishes the whole task stack.
 */
class CrashReportActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCrashReportBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCrashReportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The same text feeds Share and Copy, so both still send the fallback message when no
        // crash was recorded.
        val report = CrashHandler.readLastCrash(this) ?: getString(R.string.crash_report_unavailable)
        binding.crashReportText.text = report

        binding.shareCrashButton.setOnClickListener {
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.crash_report_title))
                putExtra(Intent.EXTRA_TEXT, report)
            }
            startActivity(Intent.createChooser(share, getString(R.string.crash_report_share)))
        }

        binding.copyCrashButton.setOnClickListener {
            // "Crash report" is only the clip's label; the body is the report text.
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Crash report", report))
        }

        binding.closeCrashButton.setOnClickListener {
            // Closes this activity and every activity below it in the task that shares its
            // affinity, not just this screen.
            finishAffinity()
        }
    }
}
