package com.bririnix.car.assistant

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** MainActivity as Robolectric starts it, with MockWebServer as both the relay and the TTS server. */
abstract class AppRig {
    protected val server = MockWebServer()
    protected lateinit var app: Application
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity get() = controller.get()

    /** The relay's answers, in order; the TTS server answers every text with a few bytes. */
    protected val relayReplies = LinkedBlockingQueue<MockResponse>()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/tts") MockResponse().setBody("ID3 audio")
                else relayReplies.poll() ?: MockResponse().setResponseCode(500)
        }
        server.start()
        app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        settings().edit().putString(MainActivity.KEY_BASE_URL, server.url("").toString().trimEnd('/')).commit()
    }

    @After
    fun stopServer() = server.shutdown()

    protected fun settings() = RuntimeEnvironment.getApplication()
        .getSharedPreferences(MainActivity.PREFS, Application.MODE_PRIVATE)

    protected fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** The driver taps the mic and the recognizer hears [words]. */
    protected fun driverSays(words: String) {
        activity.findViewById<android.view.View>(R.id.fabMic).performClick()
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words))
        }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    protected fun replyText(text: String) = relayReplies.add(MockResponse().setBody(
        JSONObject().put("content", JSONArray().put(JSONObject().put("type", "text").put("text", text))).toString()
    ))

    protected fun replyTool(name: String, vararg input: Pair<String, String>) = relayReplies.add(MockResponse().setBody(
        JSONObject().put("content", JSONArray().put(
            JSONObject().put("type", "tool_use").put("name", name).put("input", JSONObject(input.toMap()))
        )).toString()
    ))

    /** The next request on [path], skipping others. */
    protected fun nextRequest(path: String = "/v1/messages"): RecordedRequest {
        while (true) {
            val request = server.takeRequest(10, TimeUnit.SECONDS) ?: throw AssertionError("no request on $path")
            if (request.path == path) return request
        }
    }

    protected fun log(): String = activity.findViewById<android.widget.TextView>(R.id.tvLog).text.toString()

    /** Runs the main looper until [done] holds, as replies come back from OkHttp's threads. */
    protected fun waitFor(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out; log:\n${log()}")
    }
}
