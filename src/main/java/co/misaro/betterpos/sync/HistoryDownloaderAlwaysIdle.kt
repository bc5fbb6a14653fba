package co.misaro.betterpos.sync

/**
 * Default probe for the downloader: always reports true.
 */
internal val historyDownloaderAlwaysIdle: suspend () -> Boolean = { true }
