/*
 * Stores byte blobs in a private directory under the app's files directory, one file per path
 * string. Each path is turned into the hex SHA-256 digest of its bytes plus ".html", so any path
 * maps to a flat file name.
 */
package co.misaro.betterpos.sync

import android.content.Context

import java.io.File
import java.io.IOException
import java.security.MessageDigest

class OfflineShellCache(context: Context) {
    private val dir = File(context.filesDir, "pos-shell-cache").apply {
        if (!exists()) mkdirs()
    }

    fun has(path: String): Boolean = fileFor(path).exists()

    fun read(path: String): ByteArray? {
        val file = fileFor(path)
        return if (file.exists()) file.readBytes() else null
    }

    @Throws(IOException::class)
    fun write(path: String, bytes: ByteArray) {
        // Overwrites any earlier entry for the same path.
        fileFor(path).writeBytes(bytes)
    }

    private fun fileFor(path: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(path.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir, "$digest.html")
    }
}
