/*
 * Calls offerUpdateBetweenSales every 15 seconds, first after 15, until cancelled.
 */
package co.misaro.betterpos.ui

import kotlinx.coroutines.delay

private suspend fun MainActivity.periodicOfferLoop() {
    delay(15_000)
    while (true) {
        offerUpdateBetweenSales()
        delay(15_000)
    }
}
