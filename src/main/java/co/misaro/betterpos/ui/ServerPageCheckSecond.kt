package co.misaro.betterpos.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same bound call as ServerPageCheck; every call re-checks the activity's current page.
 */
private class ServerPageCheckSecond(activity: MainActivity) : FunctionReferenceImpl(0, activity, MainActivity::class.java, "isServerPage", "isServerPage()Z", 0), () -> Any? {
    override fun invoke(): Boolean {
        return (receiver as MainActivity).isServerPage()
    }
}
