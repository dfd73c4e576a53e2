/*
 * Carries out assistant actions on the phone: navigation, Spotify playback, opening a browser or
 * web search, media keys, and music volume. Intent launches add FLAG_ACTIVITY_NEW_TASK, which
 * startActivity needs when the context is not an Activity, and launch failures are logged instead
 * of thrown. Navigation and Spotify search first use resolveActivity to check that the preferred
 * app is installed, then fall back to a generic intent. The volume methods act on STREAM_MUSIC
 * with FLAG_SHOW_UI, so the system volume panel shows each change.
 */
package com.bririnix.car.assistant

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import kotlin.math.roundToInt

/**
 * Executes phone-side actions with standard Android intents and AudioManager.
 */
object IntentManager {

    private const val TAG = "IntentManager"

    fun navigateWaze(destination: String, context: Context) {
        // Uri.encode percent-encodes the destination so spaces or & in it cannot break the query
        // string.
        val encoded = Uri.encode(destination)
        try {
            val waze = Intent(Intent.ACTION_VIEW, Uri.parse("waze://?q=$encoded&navigate=yes"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // resolveActivity returns null when no app handles the waze: scheme, and control then
            // falls through to the geo: intent.
            if (waze.resolveActivity(context.packageManager) != null) {
                context.startActivity(waze)
                return
            }
        } catch (e: Exception) {
            Log.w(TAG, "Waze launch failed", e)
        }
        // Fallback: any app that handles geo: (Google Maps, etc.)
        try {
            // The 0,0 coordinates are a placeholder form; with q= the handling app searches for
            // the query instead.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$encoded"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No navigation app found", e)
        }
    }

    fun playSpotifyUri(uri: String, context: Context) {
        try {
            // The URI is passed unchanged, so whichever app handles its scheme opens it.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Log.w(TAG, "Spotify URI launch failed: $uri", e)
        }
    }

    fun playSpotify(query: String, type: String = "track", context: Context) {
        // Try Spotify search URI first
        val searchUri = Uri.parse("spotify:search:${Uri.encode(query)}")
        try {
            val intent = Intent(Intent.ACTION_VIEW, searchUri)
                .setPackage("com.spotify.music")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // setPackage limits resolution to the Spotify app, so null here means it is not
            // installed and the web search is used.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                return
            }
        } catch (e: Exception) {
            Log.w(TAG, "Spotify search URI failed", e)
        }
        // Fallback: Spotify web search
        openBrowser("https://open.spotify.com/search/${Uri.encode(query)}", context)
    }

    fun openBrowser(url: String, context: Context) {
        // Anything starting with "http" (including https) is opened as a URL; other text becomes a
        // Google search, e.g. "weather today" gives ...search?q=weather%20today.
        val resolved = if (url.startsWith("http")) Uri.parse(url) else
            Uri.parse("https://www.google.com/search?q=${Uri.encode(url)}")
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, resolved)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No browser found for: $url", e)
        }
    }

    // KEYCODE_MEDIA_PLAY_PAUSE = 85, KEYCODE_MEDIA_NEXT = 87, etc.
    fun sendMediaKey(keyCode: Int, context: Context) {
        // Sending ACTION_DOWN then ACTION_UP dispatches one complete key press to the active media
        // session.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    fun adjustVolume(direction: String, steps: Int, context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Steps are clamped to 1..5, so 0 becomes one step and 9 becomes five; a direction other
        // than the four below does nothing.
        val count = steps.coerceIn(1, 5)
        when (direction) {
            "up"     -> repeat(count) { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,  AudioManager.FLAG_SHOW_UI) }
            "down"   -> repeat(count) { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,  AudioManager.FLAG_SHOW_UI) }
            "mute"   -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE,   AudioManager.FLAG_SHOW_UI)
            "unmute" -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI)
        }
    }

    fun setVolume(percentage: Int, context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val min = am.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        // Percentage is clamped to 0..100 and scaled over the stream range, e.g. min 0, max 15 and
        // 50% give 7.5, which rounds to 8.
        val target = (min + (max - min) * percentage.coerceIn(0, 100) / 100.0)
            .roundToInt().coerceIn(min, max)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, target, AudioManager.FLAG_SHOW_UI)
    }
}
