package com.bririnix.car.assistant

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppRig() {

    @Test
    fun startAsksPermissionsStartsTheWakeWordServiceAndListensWhenWoken() {
        launch()
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(WakeWordForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        assertEquals(app.getString(R.string.notification_listening), status.text)
        app.sendBroadcast(Intent(WakeWordForegroundService.ACTION_WAKE_WORD_DETECTED))
        waitFor { status.text == app.getString(R.string.status_listening) }
    }

    @Test
    fun questionGoesToRelayWithHistoryAndLocationAndReplyIsSpoken() {
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        launch()
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.86785; longitude = 151.20732; accuracy = 5f
        })
        waitFor { true }
        replyText("Hello, driver.")
        driverSays("good morning")

        val relay = nextRequest()
        assertEquals("/v1/messages", relay.path)
        assertEquals(BuildConfig.LOKI_SECRET, relay.getHeader("X-Loki-Secret"))
        val body = JSONObject(relay.body.readUtf8())
        assertEquals("good morning", body.getJSONArray("messages").getJSONObject(0).getString("content"))
        val system = body.getString("system")
        assertTrue(system, system.endsWith("[Current location: 33.8679°S, 151.2073°E]"))

        waitFor { log().contains("Loki: Hello, driver.") }
        val tts = nextRequest("/tts")
        assertEquals("/tts", tts.path)
        assertEquals("Hello, driver.", JSONObject(tts.body.readUtf8()).getString("text"))
        waitFor { shadowOf(app).broadcastIntents.any { it.action == WakeWordForegroundService.ACTION_RESUME_WAKE_WORD } }

        // A later, slightly less accurate fix still moves the car on.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.87; longitude = 151.21; accuracy = 8f; time = 10_000L; elapsedRealtimeNanos = 10_000_000_000L
        })
        waitFor { true }
        replyText("Still here.")
        driverSays("are you there")
        val next = JSONObject(nextRequest().body.readUtf8())
        val history = next.getJSONArray("messages")
        assertEquals(3, history.length())
        assertEquals("Hello, driver.", history.getJSONObject(1).getString("content"))
        assertTrue(next.getString("system"), next.getString("system").endsWith("[Current location: 33.8700°S, 151.2100°E]"))
    }

    @Test
    fun stopSilencesASpeechStillWaitingForTheServer() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
        var started = 0
        val tts = ElevenLabsTtsManager(app, { "key" }, { started++ }, {}, settings().getString(MainActivity.KEY_BASE_URL, null)!!)
        tts.speak("first")
        waitFor { started == 1 }
        tts.speak("second")
        tts.stop()
        nextRequest("/tts")
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertEquals(1, started)
    }

    @Test
    fun rejectedKeyOpensKeyDialogAndTheNewKeyIsSentNextTime() {
        launch()
        relayReplies.add(MockResponse().setResponseCode(401).setBody("no"))
        driverSays("hello")
        nextRequest()
        waitFor { log().contains(app.getString(R.string.error_unauthorized)) }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = findEditText(dialog.window!!.decorView)!!
        input.setText("  ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.key_entry_invalid), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        input.setText("fresh-key")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(!dialog.isShowing)

        replyText("Better.")
        driverSays("hello again")
        assertEquals("fresh-key", nextRequest().getHeader("X-Loki-Secret"))
    }

    @Test
    fun failuresSayOfflineOrFallback() {
        launch()
        driverSays("hello")
        waitFor { log().contains(app.getString(R.string.error_fallback)) }
        server.shutdown()
        driverSays("hello again")
        waitFor { log().contains(app.getString(R.string.error_offline_mid_request)) }
    }

    private fun findEditText(view: android.view.View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }
}
