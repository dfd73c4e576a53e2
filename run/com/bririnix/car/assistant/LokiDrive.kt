package com.bririnix.car.assistant

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.bririnix.car.assistant.stubs.StandInServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File
import java.time.Duration

/**
 * The start command's host, not a test: MainActivity launched under Robolectric with the stand-in
 * servers on loopback. Each line of the file named by -Dloki.input is what the driver says; what the
 * app shows and starts is printed after each, and what the stand-ins received at the end.
 */
@RunWith(RobolectricTestRunner::class)
class LokiDrive {

    @Test
    fun drive() {
        val lines = File(System.getProperty("loki.input")).readLines().map { it.trim() }.filter { it.isNotEmpty() }
        val servers = StandInServers(BuildConfig.LOKI_SECRET).start()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(MainActivity.PREFS, 0).edit().putString(MainActivity.KEY_BASE_URL, servers.url).commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        // The TTS server's audio "plays" for a second and a half.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.6062; longitude = -122.3321; accuracy = 10f
        })
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val audio = app.getSystemService(AudioManager::class.java)
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        val log = activity.findViewById<TextView>(R.id.tvLog)
        fun resumes() = shadowOf(app).broadcastIntents.count { it.action == WakeWordForegroundService.ACTION_RESUME_WAKE_WORD }
        println("status: ${status.text}")

        var shown = 0
        for (line in lines) {
            println("\ndriver: $line")
            val before = resumes()
            activity.findViewById<View>(R.id.fabMic).performClick()
            val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(line)) }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
            val deadline = System.currentTimeMillis() + 60_000
            while (resumes() == before && System.currentTimeMillis() < deadline) {
                looper.idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
            log.text.substring(shown).lines().filter { it.isNotBlank() }.forEach { println("log: $it") }
            shown = log.text.length
            println("status: ${status.text}")
            while (true) {
                val intent = shadowOf(activity).nextStartedActivity ?: break
                println("started: ${intent.action} ${intent.dataString}")
            }
            val keys = shadowOf(audio).dispatchedMediaKeyEvents.filter { it.action == KeyEvent.ACTION_DOWN }
            keys.forEach { println("media key: ${KeyEvent.keyCodeToString(it.keyCode)}") }
            shadowOf(audio).clearDispatchedMediaKeyEvents()
            println("volume: ${audio.getStreamVolume(AudioManager.STREAM_MUSIC)} of ${audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}")
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("dialog open: ${shadowOf(it).title}") }
        }
        println("\nstand-ins received:")
        servers.received.forEach { println("  $it") }
        servers.stop()
    }
}
