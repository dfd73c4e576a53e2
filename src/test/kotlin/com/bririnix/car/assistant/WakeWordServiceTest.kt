/*
 * Checks the foreground wake-word service against Robolectric's fake SpeechRecognizer. Creating
 * the service must post a foreground notification on the app's channel and register that channel
 * with the NotificationManager. Words containing Loki, in partial or final results, broadcast one
 * wake-word detection, and words without it broadcast none. Further hits are ignored until the
 * resume broadcast arrives. The hear helper delivers one result set to the latest recogniser and
 * idles the main looper, so the service's handling and broadcasts run before the count is read.
 */
package com.bririnix.car.assistant

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class WakeWordServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun hear(words: String, partial: Boolean) {
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words))
        }
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        if (partial) recognizer.triggerOnPartialResults(results) else recognizer.triggerOnResults(results)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun detections() = shadowOf(app).broadcastIntents
        .count { it.action == WakeWordForegroundService.ACTION_WAKE_WORD_DETECTED }

    @Test
    fun lokiInRecognisedWordsWakesTheAppUntilResumed() {
        val service = Robolectric.buildService(WakeWordForegroundService::class.java).create().get()
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(app.getString(R.string.notification_channel_id), notification.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(notification.channelId))

        hear("turn left here", partial = false)
        assertEquals(0, detections())
        // Case doesn't matter and a partial result is enough: "hey loki" counts.
        hear("hey loki", partial = true)
        assertEquals(1, detections())
        hear("Loki are you there", partial = false)
        assertEquals(1, detections())

        app.sendBroadcast(Intent(WakeWordForegroundService.ACTION_RESUME_WAKE_WORD).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        hear("Loki", partial = false)
        assertEquals(2, detections())
    }
}
