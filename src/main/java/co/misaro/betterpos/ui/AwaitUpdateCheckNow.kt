/*
 * Suspends until a request for an immediate update check is received.
 */
package co.misaro.betterpos.ui

internal suspend fun MainActivity.awaitUpdateCheckNow() {updateCheckNow.receive()}
