package co.misaro.betterpos.sync

/**
 * Default clock for the downloader: the current wall-clock time in milliseconds.
 */
internal val historyDownloaderClock: () -> Long = { System.currentTimeMillis() }
