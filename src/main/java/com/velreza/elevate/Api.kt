package com.velreza.elevate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The app's client of its server: activation, sync, the deck's manifest and download, and a
 * vendor's branding and logo. Requests are form-encoded; answers are JSON, except the deck
 * and the logo.
 */
class Api(private val baseUrl: String) {

    sealed class StartResult {
        data class Sent(val sentTo: String?, val bySms: Boolean) : StartResult()
        data class Refused(val message: String) : StartResult()
        data object Offline : StartResult()
    }

    sealed class CompleteResult {
        data class Activated(val token: String, val sync: SyncResult.Ok) : CompleteResult()
        data class Refused(val message: String) : CompleteResult()
        data object Offline : CompleteResult()
    }

    sealed class SyncResult {
        data class Ok(
            val app: String,
            val slug: String?,
            val assignedTo: String?,
            val lockDays: Int,
            val graceHours: Int,
        ) : SyncResult()
        data class Locked(val reason: String) : SyncResult()
        data object Unknown : SyncResult()
        data object Offline : SyncResult()
    }

    data class Fix(val lat: Double, val lon: Double, val accuracy: Float?, val time: Long)

    data class Manifest(val app: String, val version: Int, val sha256: String, val url: String)

    suspend fun activateStart(id: String): StartResult {
        val (code, json) = post("/api/activate/start", mapOf("id" to id)) ?: return StartResult.Offline
        return if (code == HttpURLConnection.HTTP_OK) {
            StartResult.Sent(json.nullable("sent_to"), json.optString("channel") == "sms")
        } else {
            StartResult.Refused(json.optString("error", "HTTP $code"))
        }
    }

    suspend fun activateComplete(id: String, code: String, deviceLabel: String, hardwareId: String?): CompleteResult {
        val form = mapOf("id" to id, "code" to code, "device_label" to deviceLabel, "hardware_id" to hardwareId)
        val (status, json) = post("/api/activate/complete", form) ?: return CompleteResult.Offline
        if (status != HttpURLConnection.HTTP_OK) return CompleteResult.Refused(json.optString("error", "HTTP $status"))
        val envelope = envelope(json) ?: return CompleteResult.Offline
        return CompleteResult.Activated(json.nullable("token") ?: return CompleteResult.Offline, envelope)
    }

    suspend fun sync(token: String, hardwareId: String?, fix: Fix?, installedSha: String?): SyncResult {
        val form = mapOf(
            "token" to token,
            "hardware_id" to hardwareId,
            "lat" to fix?.lat?.toString(),
            "lon" to fix?.lon?.toString(),
            "accuracy" to fix?.accuracy?.toString(),
            "time" to fix?.time?.toString(),
            "installed_sha" to installedSha,
        )
        val (status, json) = post("/api/sync", form) ?: return SyncResult.Offline
        return when (status) {
            HttpURLConnection.HTTP_OK -> envelope(json) ?: SyncResult.Offline
            HttpURLConnection.HTTP_FORBIDDEN -> SyncResult.Locked(json.optString("reason"))
            HttpURLConnection.HTTP_UNAUTHORIZED -> SyncResult.Unknown
            else -> SyncResult.Offline
        }
    }

    fun manifest(app: String, token: String?): Manifest? {
        val (body, _) = fetch("/api/decks/$app/manifest", token) ?: return null
        return runCatching {
            val json = JSONObject(String(body))
            Manifest(json.getString("app"), json.getInt("version"), json.optString("sha256"), json.optString("url"))
        }.getOrNull()
    }

    fun download(url: String): Pair<HttpURLConnection, InputStream>? = open(url, null)

    fun branding(slug: String): String? = fetch("/api/public/vendors/$slug", null)?.let { String(it.first) }

    fun logo(url: String): Pair<ByteArray, String>? =
        fetch(url, null)?.let { (bytes, type) -> Pair(bytes, type ?: "application/octet-stream") }

    /** The whole body of a GET answered with 200, with its content type; null otherwise. */
    private fun fetch(url: String, token: String?): Pair<ByteArray, String?>? {
        val (connection, input) = open(url, token) ?: return null
        return try {
            Pair(input.readAll(), connection.contentType)
        } catch (e: IOException) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /** A GET of [url], absolute or relative to the server, answered with 200; null otherwise. */
    private fun open(url: String, token: String?): Pair<HttpURLConnection, InputStream>? = try {
        val connection = connect(url, token)
        if (connection.responseCode == HttpURLConnection.HTTP_OK) Pair(connection, connection.inputStream)
        else null.also { connection.disconnect() }
    } catch (e: IOException) {
        null
    }

    /**
     * Posts [form] and returns the status with the JSON answer, or null when the server could not be
     * reached or failed.
     */
    private suspend fun post(path: String, form: Map<String, String?>): Pair<Int, JSONObject>? =
        withContext(Dispatchers.IO) {
            val body = form.filterValues { it != null }.entries.joinToString("&") { (k, v) ->
                "$k=${URLEncoder.encode(v, "UTF-8")}"
            }
            val connection = connect(path, null)
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(body.toByteArray()) }
                val status = connection.responseCode
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                val text = stream?.readAll()?.let { String(it) }.orEmpty()
                if (status >= 500) null else Pair(status, runCatching { JSONObject(text) }.getOrElse { JSONObject() })
            } catch (e: IOException) {
                null
            } finally {
                connection.disconnect()
            }
        }

    private fun connect(url: String, token: String?): HttpURLConnection =
        (URL(URL(baseUrl), url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }

    private fun envelope(json: JSONObject): SyncResult.Ok? = runCatching {
        SyncResult.Ok(
            json.getString("app"),
            json.nullable("slug"),
            json.nullable("assigned_to"),
            json.getInt("lock_days"),
            json.getInt("grace_hours"),
        )
    }.getOrNull()

    private fun JSONObject.nullable(key: String): String? = if (isNull(key)) null else getString(key)

    private fun InputStream.readAll(): ByteArray = use {
        val out = ByteArrayOutputStream()
        forEachChunk { buf, len -> out.write(buf, 0, len); true }
        out.toByteArray()
    }

    companion object {
        private const val TIMEOUT_MS = 15_000
    }
}
