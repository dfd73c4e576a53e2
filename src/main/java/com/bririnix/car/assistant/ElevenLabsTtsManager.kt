/*
 * Turns text into speech by posting it as JSON to a speech server's /tts endpoint and playing the
 * returned MP3 bytes through a MediaPlayer. speak() first calls stop(), then keeps the current
 * activeCallId, and the OkHttp callback checks that id before doing anything; a matching response
 * is written to a temp file and playFile is posted to the main thread. playFile checks the id
 * again, replaces any current player and reports progress through onSpeakingStarted and
 * onSpeakingFinished. mediaPlayer is changed only by code posted to mainHandler and by the
 * player's own listeners, while activeCallId is volatile because OkHttp threads read it.
 */
package com.bririnix.car.assistant

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * POSTs text to the Loki TTS server, plays the returned MP3 via MediaPlayer.
 * API key is fetched lazily via keyProvider so it's always current.
 */
class ElevenLabsTtsManager(
    private val context: Context,
    private val keyProvider: () -> String,
    private val onSpeakingStarted: () -> Unit,
    private val onSpeakingFinished: () -> Unit,
    private val baseUrl: String = "https://speech-server.example"
) {
    private val tag        = "ElevenLabsTts"
    private val mainHandler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Generation counter: speak() keeps the value left after stop() increments it, and every later
     * step compares against it, so a mismatch means a newer speak(), stop() or release() has
     * superseded that request.
     */
    @Volatile private var activeCallId = 0

    /**
     * A connect or read timeout ends up in onFailure, which reports finish without playing
     * anything.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun speak(text: String) {
        // stop() bumps the counter before the request is queued, so any earlier in-flight call sees
        // a mismatch and stays silent.
        stop()
        val myCallId = activeCallId

        // JSONObject escapes quotes and control characters in the text, so the body is always
        // valid JSON of the form {"text": ...}.
        val body = JSONObject().put("text", text).toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl/tts")
            .addHeader("X-Loki-Secret", keyProvider())
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A superseded request ends silently, so only the newest request triggers
                // onSpeakingFinished.
                if (myCallId != activeCallId) return
                Log.e(tag, "Request failed: ${e.message}")
                mainHandler.post { onSpeakingFinished() }
            }
            override fun onResponse(call: Call, response: Response) {
                // The response is closed even when stale so its connection is returned to the
                // client.
                if (myCallId != activeCallId) { response.close(); return }
                if (!response.isSuccessful) {
                    Log.e(tag, "Server error ${response.code}")
                    response.close()
                    mainHandler.post { onSpeakingFinished() }
                    return
                }
                try {
                    // bytes() reads the whole MP3 into memory, which lets the response be closed
                    // before the file is written.
                    val bytes = response.body?.bytes()
                    response.close()
                    if (bytes == null || bytes.isEmpty()) {
                        mainHandler.post { onSpeakingFinished() }
                        return
                    }
                    // The temp file is deleted by playFile on every path: stale id, completion,
                    // player error or setup failure.
                    val tmp = File.createTempFile("loki_tts_", ".mp3", context.cacheDir)
                    tmp.writeBytes(bytes)
                    // myCallId travels with the post because stop() may run between this line and
                    // the main thread picking it up.
                    mainHandler.post { playFile(tmp, myCallId) }
                } catch (e: Exception) {
                    Log.e(tag, "Response processing error: ${e.message}")
                    mainHandler.post { onSpeakingFinished() }
                }
            }
        })
    }

    private fun playFile(file: File, callId: Int) {
        // Second staleness check, made on the main thread right before any audio starts.
        if (callId != activeCallId) { file.delete(); return }
        try {
            stopPlayback()
            // The player is stored before setup, so a setup failure below releases it.
            MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(file.absolutePath)
                // prepare() is synchronous, so setup happens on the main thread before the
                // listeners and start().
                prepare()
                setOnCompletionListener {
                    it.release()
                    mediaPlayer = null
                    file.delete()
                    onSpeakingFinished()
                }
                setOnErrorListener { _, what, extra ->
                    Log.e(tag, "MediaPlayer error what=$what extra=$extra")
                    file.delete()
                    onSpeakingFinished()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and onSpeakingFinished runs once.
                    true
                }
                start()
            }
            // Reached only after start() returned, so a failed setup never reports speaking as
            // started.
            onSpeakingStarted()
        } catch (e: Exception) {
            Log.e(tag, "MediaPlayer setup failed: ${e.message}")
            stopPlayback()
            file.delete()
            onSpeakingFinished()
        }
    }

    private fun stopPlayback() {
        // stop() can throw IllegalStateException in some player states; it is swallowed so
        // release() and clearing the field still run.
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        mediaPlayer?.release()
        mediaPlayer = null
    }

    fun stop() {
        // A request still waiting for the server no longer matches this id, so its audio stays silent.
        activeCallId++
        mainHandler.post { stopPlayback() }
    }

    fun release() {
        // Jumping to Int.MAX_VALUE instead of incrementing makes pending requests and posted
        // playFile calls see a mismatch and do nothing.
        activeCallId = Int.MAX_VALUE
        mainHandler.post { stopPlayback() }
    }
}
