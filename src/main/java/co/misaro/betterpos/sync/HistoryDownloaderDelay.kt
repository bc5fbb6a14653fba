package co.misaro.betterpos.sync

import kotlinx.coroutines.delay

/**
 * Default wait for the downloader: suspends for the given number of milliseconds.
 */
internal val historyDownloaderDelay: suspend (Long) -> Unit = { millis -> delay(millis) }
