package ru.garsaria.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's server, at the base URL and with the session token that the Flutter side saved with
 * shared_preferences. With no base URL saved no request is made.
 */
object CallApi {
    private const val TIMEOUT_MS = 4000

    fun fetchPeerAvatar(ctx: Context, callId: String): Bitmap? = try {
        open(ctx, callId, "peer-avatar")?.run {
            try {
                if (responseCode == 200) inputStream.use { BitmapFactory.decodeStream(it) } else null
            } finally { disconnect() }
        }
    } catch (_: Exception) { null }

    fun post(ctx: Context, callId: String, status: String) {
        try {
            open(ctx, callId, "status")?.run {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write("{\"status\":\"$status\"}".toByteArray()) }
                responseCode
                disconnect()
            }
        } catch (_: Exception) {}
    }

    private fun open(ctx: Context, callId: String, what: String): HttpURLConnection? {
        val prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val base = prefs.getString("flutter.base_url", null)?.takeIf { it.isNotBlank() } ?: return null
        val token = prefs.getString("flutter.token", null)
        return (URL("${base.trimEnd('/')}/calls/${Uri.encode(callId)}/$what").openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
    }
}
