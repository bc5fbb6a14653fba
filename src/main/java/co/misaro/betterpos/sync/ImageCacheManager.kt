package co.misaro.betterpos.sync

import android.net.Uri
import co.misaro.betterpos.data.local.AppDatabase
import co.misaro.betterpos.data.local.entities.CachedImageEntity
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Caches product/category images to disk and records them in `cached_images`
 * so the UI can map logical image paths to local file paths.
 *
 * NOTE: a simple and robust approach:
 * - stable file name derived from the path (sha256)
 * - store (image_path -> local_path, updated_at)
 */
class ImageCacheManager(
  private val db: AppDatabase,
  private val cacheDir: File
) {
  private val client = OkHttpClient()

  // Downloads run on IO, at most four at a time (see concurrencyLimit)
  suspend fun cacheImages(urls: Collection<String>) = coroutineScope {
    val imagesDir = File(cacheDir, "pos-images").apply { if (!exists()) mkdirs() }

    // URLs with no parsable path are dropped. URLs sharing a path are fetched only once, first URL
    // winning, because the path is the cache key.
    urls
      .mapNotNull { url -> toPath(url)?.let { path -> url to path } }
      .distinctBy { it.second }
      .map { (url, path) ->
        async(Dispatchers.IO) {
          // The semaphore belongs to the instance, so the limit of four also spans overlapping
          // calls.
          concurrencyLimit.acquire()
          try {
            cacheOne(url, path, imagesDir)
          } finally {
            concurrencyLimit.release()
          }
        }
      }
      .forEach { it.await() }
  }

  private val concurrencyLimit = Semaphore(4)

  private fun toPath(url: String): String? {
    // Keep it simple: store path in DB; name file based on SHA-256 of the path.
    return try {
      Uri.parse(url)?.path
    } catch (e: Exception) {
      null
    }
  }

  private suspend fun cacheOne(url: String, path: String, imagesDir: File) {
    val dao = db.cachedImageDao()
    // A path already recorded is skipped without any request.
    if (dao.findByPath(path) != null) return

    // Download with retry
    for (attempt in 1..3) {
      if (downloadOnce(url, path, imagesDir)) return
      // Waits 300 ms, then 600 ms. After the third failure nothing is recorded, so a later call
      // tries again.
      if (attempt < 3) delay(300L * attempt)
    }
  }

  // Returns true once the image is written and recorded; any exception counts as a failed attempt.
  private suspend fun downloadOnce(url: String, path: String, imagesDir: File): Boolean = try {
    val req = Request.Builder().url(url).build()
    client.newCall(req).execute().use { res ->
      if (!res.isSuccessful) return@use false
      val body = res.body ?: return@use false
      val bytes = body.bytes()
      // "/img/a.PNG" gives "png". Only the last path segment is read, so "/v1.2/photo" has no
      // extension. No dot, or a tail over five chars, falls back to "img".
      val ext = path.substringAfterLast('/').substringAfterLast('.', "img").lowercase().let {
        if (it.length in 1..5) it else "img"
      }
      // The name depends only on the path, so a repeated download overwrites the same file.
      val name = sha256(path) + "." + ext
      val out = File(imagesDir, name)
      out.writeBytes(bytes)

      // The record is written only after the bytes are on disk.
      db.cachedImageDao().upsert(
        CachedImageEntity(
          path = path,
          localFile = out.absolutePath,
          updatedAt = Instant.now().toString()
        )
      )
      true
    }
  } catch (e: Exception) {
    false
  }

  private fun sha256(s: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
  }
}
