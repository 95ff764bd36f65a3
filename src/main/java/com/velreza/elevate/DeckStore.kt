package com.velreza.elevate

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

/** Stores downloaded deck payloads and their installed versions. */
class DeckStore(private val context: Context) {

    private val prefs = context.getSharedPreferences("elevate_deck", Context.MODE_PRIVATE)
    private val dir = File(context.filesDir, "deck").apply { mkdirs() }

    /** The version installed for [app] — but only if its file survived. A
     * pruned or missing payload means nothing is installed, whatever the
     * preference still says. */
    fun installedVersion(app: String): Int {
        val v = prefs.getInt("v_$app", 0)
        // A stored version of zero or less means nothing is installed, before any file check is
        // made.
        if (v <= 0) return 0
        return if (fileFor(app, v).isFile) v else 0
    }

    private fun fileFor(app: String, version: Int) = File(dir, "deck-$app-$version.html")

    fun installedFile(app: String): File? =
        installedVersion(app).takeIf { it > 0 }?.let { fileFor(app, it) }

    fun has(app: String): Boolean = installedFile(app) != null

    /**
     * Lowercase SHA-256 of the installed payload, or null when nothing is
     * installed or it can't be hashed. Cached per installed version.
     */
    fun installedSha(app: String): String? {
        val file = installedFile(app) ?: return null
        // The key includes the version, so a newer install never reuses an older hash; install()
        // seeds this key with the digest it verified.
        val key = "sha_${app}_${installedVersion(app)}"
        prefs.getString(key, null)?.let { return it }
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // Only a negative count ends the loop; a zero-length read is skipped, not
                    // taken as end of stream.
                    if (n != 0) md.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, so the 32-byte digest yields a
            // 64-character string.
            md.digest().joinToString("") { "%02x".format(it) }
                .also { prefs.edit().putString(key, it).apply() }
        } catch (e: Exception) {
            Log.w(TAG, "could not hash the installed $app deck", e)
            null
        }
    }

    fun open(app: String): InputStream? = try {
        installedFile(app)?.inputStream()
    } catch (e: Exception) {
        Log.w(TAG, "installed deck unreadable", e)
        null
    }

    var lastCheckAt: Long
        get() = prefs.getLong("last_check", 0L)
        set(v) = prefs.edit().putLong("last_check", v).apply()

    /** Whether location has already been asked for. */
    var locationAsked: Boolean
        get() = prefs.getBoolean("location_asked", false)
        set(v) = prefs.edit().putBoolean("location_asked", v).apply()

    // Branding: the server's JSON exactly as returned.
    fun branding(slug: String): String? = prefs.getString("brand_$slug", null)

    fun storeBranding(slug: String, json: String) =
        prefs.edit().putString("brand_$slug", json).apply()

    // The logo is a separate, non-critical cache.
    private fun logoFile(slug: String) = File(dir, "logo-$slug.img")

    fun logo(slug: String): Pair<ByteArray, String>? {
        if (!hasLogo(slug)) return null
        val ct = prefs.getString("logotype_$slug", null) ?: return null
        return try {
            Pair(logoFile(slug).readBytes(), ct)
        } catch (e: Exception) {
            Log.w(TAG, "cached logo unreadable", e)
            null
        }
    }

    fun hasLogo(slug: String): Boolean =
        logoFile(slug).isFile && prefs.contains("logotype_$slug")

    /** Whether the cached logo should be whitened. */
    fun logoWhiten(slug: String): Boolean = prefs.getBoolean("logowhiten_$slug", false)

    /** The logo URL the cache was fetched from. */
    fun logoSource(slug: String): String? = prefs.getString("logosrc_$slug", null)

    /** Store a logo; a failed write only loses the cached logo. */
    fun storeLogo(slug: String, url: String, bytes: ByteArray, contentType: String, whiten: Boolean) {
        val target = logoFile(slug)
        val staging = File(dir, "logo-$slug.tmp")
        try {
            // Writing under a staging name first means a failed write never leaves a half-written
            // logo under the real name.
            staging.writeBytes(bytes)
            // If the rename fails, the old logo is deleted and the move retried once.
            if (!staging.renameTo(target)) {
                target.delete()
                if (!staging.renameTo(target)) error("could not move the logo into place")
            }
            // Metadata is written only after the file is in place; hasLogo needs both the file and
            // the content type.
            prefs.edit()
                .putString("logosrc_$slug", url)
                .putString("logotype_$slug", contentType)
                .putBoolean("logowhiten_$slug", whiten)
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "could not cache the logo", e)
            staging.delete()
        }
    }

    /**
     * Write + verify + atomically install a payload. Nothing touches the
     * store unless the bytes hash-match, so a corrupt/partial download can
     * never become the installed deck.
     */
    fun install(app: String, version: Int, expectedSha256: String, body: InputStream): Boolean {
        val tmp = File(dir, "download-$app.tmp")
        val md = MessageDigest.getInstance("SHA-256")
        try {
            FileOutputStream(tmp).use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = body.read(buf)
                    if (n < 0) break
                    if (n == 0) continue
                    md.update(buf, 0, n)
                    out.write(buf, 0, n)
                }
                out.flush()
            }
            val got = md.digest().joinToString("") { "%02x".format(it) }
            // Case is ignored so an uppercase expected digest still matches the lowercase one
            // computed here.
            if (!got.equals(expectedSha256, ignoreCase = true)) {
                Log.w(TAG, "$app v$version hash mismatch, discarding")
                tmp.delete()
                return false
            }
            val target = fileFor(app, version)
            // Swap with restore: the existing file is only set aside, and put
            // back if the new one can't be moved into place.
            if (!tmp.renameTo(target)) {
                // The current file is set aside rather than deleted, and moved back only if it was
                // actually moved.
                val displaced = File(dir, "displaced-$app-$version.html")
                displaced.delete()
                val moved = target.renameTo(displaced)
                if (!tmp.renameTo(target)) {
                    if (moved) displaced.renameTo(target)
                    Log.w(TAG, "could not move $app v$version into place")
                    tmp.delete()
                    return false
                }
                displaced.delete()
            }
            // Drop the payload of the previously installed version.
            val previous = installedVersion(app)
            // Caching the verified digest here saves installedSha a rehash of this version.
            prefs.edit().putInt("v_$app", version).putString("sha_${app}_$version", got).apply()
            // Reinstalling the same version keeps its file; only a different earlier version's
            // file is removed.
            if (previous > 0 && previous != version) fileFor(app, previous).delete()
            Log.i(TAG, "installed $app deck v$version")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "$app v$version download failed", e)
            tmp.delete()
            return false
        } finally {
            // Closed on every path, including a hash mismatch; an exception from close is ignored.
            try { body.close() } catch (_: Exception) {}
        }
    }

    companion object {
        private const val TAG = "ElevateDeck"
    }
}
