package co.misaro.betterpos.update

import java.io.File

/** A downloaded APK ready for installation. */
data class ReadyUpdate(val file: File, val versionCode: Int, val versionName: String)
