package com.bririnix.car.assistant

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * Foreground service hosting [WakeWordManager].
 *
 * Keeps the wake-word engine running in the background and broadcasts
 * WAKE_WORD_DETECTED when it triggers. The engine is resumed only when
 * ACTION_RESUME_WAKE_WORD is received.
 */
class WakeWordForegroundService : Service() {

    companion object {
        const val ACTION_WAKE_WORD_DETECTED =
            "com.bririnix.car.assistant.WAKE_WORD_DETECTED"

        /**
         * Tells the wake-word engine it may resume processing audio.
         */
        const val ACTION_RESUME_WAKE_WORD =
            "com.bririnix.car.assistant.RESUME_WAKE_WORD"

        private const val NOTIFICATION_ID = 1001
    }

    private var wakeWordManager: WakeWordManager? = null
    private var notificationManager: NotificationManager? = null

    private val resumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_RESUME_WAKE_WORD) {
                // If the signal arrives before the manager is created, the safe call makes it a
                // no-op.
                wakeWordManager?.resume()
            }
        }
    }

    /**
     * Returning null means clients cannot bind to this service; it can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NotificationManager::class.java)
        createNotificationChannel()
        val notification = buildNotification(getString(R.string.notification_listening))
        // Must run before any slow work: a service started with startForegroundService has to call
        // startForeground within a few seconds. The channel has to exist first, or the
        // notification cannot post on API 26 and later.
        startForeground(NOTIFICATION_ID, notification)

        // Register receiver for the resume signal; not exported to other apps.
        registerReceiver(
            resumeReceiver,
            IntentFilter(ACTION_RESUME_WAKE_WORD),
            Context.RECEIVER_NOT_EXPORTED,
        )

        wakeWordManager = WakeWordManager(
            context = this,
            onWakeWordDetected = {
                // Play a short beep so the user knows the wake word was heard.
                playWakeChime()
                // Broadcast the detection.
                sendBroadcast(Intent(ACTION_WAKE_WORD_DETECTED))
            },
            onDownloadProgress = { percent ->
                updateNotification("Downloading wake word model… $percent%")
            },
            onDownloadComplete = {
                updateNotification(getString(R.string.notification_listening))
            },
        )
        wakeWordManager?.startAsync()
    }

    override fun onDestroy() {
        wakeWordManager?.destroy()
        // Unregistering a receiver that was never registered throws. Registration in onCreate is
        // unconditional, so this call is always paired with it.
        unregisterReceiver(resumeReceiver)
        super.onDestroy()
    }

    /** Play a short beep to confirm the wake word was detected. */
    private fun playWakeChime() {
        try {
            // Volume is on a 0–100 scale; the tone lasts 150 ms. The constructor can throw if the
            // native tone generator fails to initialise.
            val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 60)
            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
            // The native generator is released once the tone has played.
            Handler(Looper.getMainLooper()).postDelayed({ toneGen.release() }, 200)
        } catch (_: Exception) {
            // Ignore — audio feedback is non-critical
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            getString(R.string.notification_channel_id),
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
        }
        notificationManager?.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        return NotificationCompat
            .Builder(this, getString(R.string.notification_channel_id))
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification(text: String) {
        // Reusing NOTIFICATION_ID replaces the foreground notification in place instead of posting
        // a second one.
        notificationManager?.notify(NOTIFICATION_ID, buildNotification(text))
    }
}
