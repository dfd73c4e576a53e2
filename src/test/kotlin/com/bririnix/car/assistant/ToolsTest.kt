/*
 * Checks the tools the relay can call by answering the driver's words with a tool call and
 * asserting the effect the app produces. These effects are started intents for navigation, Spotify
 * and the browser, volume and media keys on the AudioManager, memory kept across activity restarts
 * and sent in the system prompt, and a camera frame sent as a JPEG to be described. The tool
 * helper queues the tool reply, notes where the log ends, speaks a request, and waits until the
 * log shows the tool's name in brackets after that point. It then returns the JSON body of the
 * request the relay received.
 */
package com.bririnix.car.assistant

import android.content.Intent
import android.media.AudioManager
import android.util.Base64
import android.view.KeyEvent
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolsTest : AppRig() {

    /** The driver asks, the relay answers with [name]; returns the relay's request. */
    private fun tool(name: String, vararg input: Pair<String, String>): JSONObject {
        replyTool(name, *input)
        // Searching only from the old log length means a [name] mark left by an earlier call to
        // the same tool can't end the wait early.
        val before = log().length
        driverSays("please $name")
        val request = JSONObject(nextRequest().body.readUtf8())
        waitFor { log().indexOf("[$name]", before) >= 0 }
        return request
    }

    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun navigationSpotifyAndBrowserStartTheirIntents() {
        launch()
        tool("navigate_waze", "destination" to "12 Elm St & Main")
        // Spaces and the ampersand are percent-encoded, so "12 Elm St & Main" becomes
        // 12%20Elm%20St%20%26%20Main and the & can't split the query.
        assertEquals("geo:0,0?q=12%20Elm%20St%20%26%20Main", started().dataString)
        tool("play_spotify", "query" to "spotify:playlist:37i9dQ")
        // A spotify: URI is passed on as it is, while plain words become an open.spotify.com
        // search URL.
        assertEquals("spotify:playlist:37i9dQ", started().dataString)
        tool("play_spotify", "query" to "Daft Punk")
        assertEquals("https://open.spotify.com/search/Daft%20Punk", started().dataString)
        tool("open_browser", "url" to "weather today")
        assertEquals("https://www.google.com/search?q=weather%20today", started().dataString)
        // Spoken text before the tool call: the call is still made, and the text is spoken.
        relayReplies.add(MockResponse().setBody(JSONObject().put("content", JSONArray()
            .put(JSONObject().put("type", "text").put("text", "Heading home."))
            .put(JSONObject().put("type", "tool_use").put("name", "navigate_waze").put("input", JSONObject().put("destination", "Home")))
        ).toString()))
        driverSays("take me home")
        waitFor { log().contains("Loki: Heading home.") }
        assertEquals("geo:0,0?q=Home", started().dataString)
    }

    @Test
    fun volumeAndMediaKeysReachTheAudioManager() {
        launch()
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        tool("adjust_volume", "direction" to "up", "steps" to "two")
        // Stepping up by "two" from 5 gives 6, so a step count that isn't a number counts as a
        // single step.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        tool("set_volume", "percentage" to "100", "speech" to "Full blast.")
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        waitFor { log().contains("Loki: Full blast.") }
        tool("control_media", "action" to "next")
        // One "next" action is expected to dispatch two KEYCODE_MEDIA_NEXT events, compared here
        // by key code only.
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), shadowOf(audio).dispatchedMediaKeyEvents.map { it.keyCode })
    }

    @Test
    fun memoryIsKeptAcrossRestartsSentInThePromptAndCleared() {
        launch()
        tool("update_memory", "key" to "home_address", "value" to "12 Elm St", "speech" to "Noted.")
        // Destroying and relaunching the activity checks that the memory outlives it.
        controller.pause().stop().destroy()
        launch()
        val system = tool("clear_memory", "key" to "home_address", "speech" to "Forgotten.").getString("system")
        // The request that clears the memory still carries it, appended after a blank line as
        // "key: value"; the request after that no longer has it.
        assertTrue(system, system.endsWith("\n\nWhat you remember about the driver:\nhome_address: 12 Elm St"))
        assertFalse(tool("unknown_tool").getString("system").contains("home_address"))
    }

    @Test
    fun describeCameraSendsTheFrameAndSpeaksTheDescription() {
        launch()
        replyTool("describe_camera", "camera" to "front")
        replyText("A long straight road.")
        driverSays("what do you see")
        // The first request carries the driver's words; the second, sent after the tool runs,
        // carries the frame.
        nextRequest()
        waitFor { log().contains("[describe_camera]") }
        val image = nextRequest()
        val source = JSONObject(image.body.readUtf8()).getJSONArray("messages").getJSONObject(0)
            .getJSONArray("content").getJSONObject(0).getJSONObject("source")
        assertEquals("image/jpeg", source.getString("media_type"))
        val jpeg = Base64.decode(source.getString("data"), Base64.NO_WRAP)
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
        waitFor { log().contains("Loki: A long straight road.") }
    }
}
