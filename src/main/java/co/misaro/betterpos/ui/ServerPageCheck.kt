package co.misaro.betterpos.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to isServerPage; every call re-reads the activity's current page.
 */
private class ServerPageCheck(activity: MainActivity) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "isServerPage", "isServerPage()Z", 0), () -> Any? {
    override fun invoke(): Boolean {
        return (receiver as MainActivity).isServerPage()
    }
}
