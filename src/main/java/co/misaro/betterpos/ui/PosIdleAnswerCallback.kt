package co.misaro.betterpos.ui

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Resumes the waiting continuation with the JavaScript result if it is still active. */
internal class PosIdleAnswerCallback(
    private val cont: CancellableContinuation<String?>,
) : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {
        // Skips a cancelled or already resumed continuation; resuming twice throws
        // IllegalStateException.
        if (cont.isActive) cont.resume(value)
    }
}
