package com.bririnix.car.assistant

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bririnix.car.assistant.databinding.ActivityMainBinding
import com.bririnix.car.assistant.databinding.DialogSettingsBinding
import com.bririnix.car.assistant.databinding.OverlayFloatingBinding
import java.io.ByteArrayOutputStream

/**
 * The main screen: hears the driver, asks the relay and speaks or carries out its reply.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        const val PREFS = "loki_settings"
        const val KEY_ACCESS = "access_key"
        const val KEY_AUTO_START = "auto_start"
        const val KEY_BACKEND_STT = "backend_stt"
        const val KEY_ELEVENLABS = "elevenlabs_tts"
        const val KEY_FRONT_CAMERA = "front_camera"
        const val KEY_REAR_CAMERA = "rear_camera"
        /** Replaces the relay's and the TTS server's base URL when set; no screen shows it. */
        const val KEY_BASE_URL = "base_url"
        const val MEMORY_PREFS = "loki_memory"

        private val MEDIA_KEYS = mapOf(
            "play" to KeyEvent.KEYCODE_MEDIA_PLAY, "pause" to KeyEvent.KEYCODE_MEDIA_PAUSE,
            "next" to KeyEvent.KEYCODE_MEDIA_NEXT, "previous" to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            "rewind" to KeyEvent.KEYCODE_MEDIA_REWIND, "fast_forward" to KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
        )
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences
    private lateinit var memory: SharedPreferences
    private lateinit var claude: ClaudeApiClient
    private lateinit var elevenLabs: ElevenLabsTtsManager
    private lateinit var location: LocationProvider
    private lateinit var tts: TextToSpeech
    private var recognizer: SpeechRecognizer? = null
    private var overlay: OverlayFloatingBinding? = null
    private val history = mutableListOf<Pair<String, String>>()
    private val log = StringBuilder()

    private val wakeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = startListening()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        memory = getSharedPreferences(MEMORY_PREFS, MODE_PRIVATE)

        val baseUrl = prefs.getString(KEY_BASE_URL, null)
        claude = if (baseUrl == null) ClaudeApiClient(::accessKey) else ClaudeApiClient(::accessKey, baseUrl)
        val started = { setStatus(R.string.status_speaking) }
        elevenLabs = if (baseUrl == null) ElevenLabsTtsManager(this, ::accessKey, started, ::doneSpeaking)
            else ElevenLabsTtsManager(this, ::accessKey, started, ::doneSpeaking, baseUrl)
        tts = TextToSpeech(this) {}
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = runOnUiThread(started)
            override fun onDone(utteranceId: String?) = runOnUiThread(::doneSpeaking)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = runOnUiThread(::doneSpeaking)
        })
        location = LocationProvider(this)

        registerReceiver(
            wakeReceiver,
            IntentFilter(WakeWordForegroundService.ACTION_WAKE_WORD_DETECTED),
            Context.RECEIVER_NOT_EXPORTED,
        )
        binding.fabMic.setOnClickListener { startListening() }
        binding.btnSettings.setOnClickListener { showSettings() }

        val wanted = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted += Manifest.permission.POST_NOTIFICATIONS
        val missing = wanted.filter { !granted(it) }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
        location.startUpdates()
        applyAutoStart()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        location.startUpdates()
        applyAutoStart()
    }

    override fun onStart() {
        super.onStart()
        removeOverlay()
    }

    override fun onStop() {
        super.onStop()
        if (!isFinishing) showOverlay()
    }

    override fun onDestroy() {
        removeOverlay()
        unregisterReceiver(wakeReceiver)
        location.stopUpdates()
        recognizer?.destroy()
        elevenLabs.release()
        tts.shutdown()
        super.onDestroy()
    }

    private fun accessKey(): String = prefs.getString(KEY_ACCESS, null) ?: BuildConfig.LOKI_SECRET

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /** Runs the wake-word service while auto-start is on; the microphone needs its permission. */
    private fun applyAutoStart() {
        val service = Intent(this, WakeWordForegroundService::class.java)
        if (prefs.getBoolean(KEY_AUTO_START, true) && granted(Manifest.permission.RECORD_AUDIO)) {
            ContextCompat.startForegroundService(this, service)
        } else {
            stopService(service)
        }
        setIdleStatus()
    }

    private fun setStatus(text: Int) {
        binding.tvStatus.setText(text)
        val listening = if (text == R.string.status_listening) View.VISIBLE else View.INVISIBLE
        binding.pulseRing.visibility = listening
        overlay?.pulseRing?.visibility = listening
    }

    private fun setIdleStatus() = setStatus(
        if (prefs.getBoolean(KEY_AUTO_START, true)) R.string.notification_listening
        else R.string.status_tap_to_wake
    )

    private fun appendLog(line: String) {
        log.append(line).append('\n')
        binding.tvLog.text = log
        overlay?.tvLog?.text = log
        binding.scrollLog.post { binding.scrollLog.fullScroll(View.FOCUS_DOWN) }
    }

    private fun startListening() {
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also {
            it.setRecognitionListener(questionListener)
            recognizer = it
        }
        setStatus(R.string.status_listening)
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        )
    }

    private val questionListener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (text.isNullOrBlank()) doneSpeaking() else ask(text)
        }
        override fun onError(error: Int) = doneSpeaking()
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun ask(text: String) {
        appendLog("You: $text")
        history += "user" to text
        setStatus(R.string.status_thinking)
        claude.sendMessage(history.toList(), location.getLocationContext(), memoryContext()) {
            runOnUiThread { handle(it) }
        }
    }

    private fun handle(response: LokiResponse) {
        when (response) {
            is LokiResponse.Speech -> {
                history += "assistant" to response.text
                say(response.text)
            }
            is LokiResponse.ToolCall -> runTool(response)
            is LokiResponse.Error -> say(getString(
                if (response.message.startsWith("Network error")) R.string.error_offline_mid_request
                else R.string.error_fallback
            ))
            LokiResponse.Unauthorized -> {
                say(getString(R.string.error_unauthorized))
                showKeyDialog()
            }
        }
    }

    private fun say(text: String) {
        appendLog("Loki: $text")
        if (prefs.getBoolean(KEY_ELEVENLABS, true)) {
            elevenLabs.speak(text)
        } else if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "loki") != TextToSpeech.SUCCESS) {
            doneSpeaking()
        }
    }

    /** Speaking has ended, or there is nothing to say: the wake word may listen again. */
    private fun doneSpeaking() {
        setIdleStatus()
        sendBroadcast(Intent(WakeWordForegroundService.ACTION_RESUME_WAKE_WORD).setPackage(packageName))
    }

    private fun runTool(call: LokiResponse.ToolCall) {
        val p = call.params
        appendLog("[${call.name}]")
        when (call.name) {
            "navigate_waze" -> IntentManager.navigateWaze(p["destination"].orEmpty(), this)
            "play_spotify" -> {
                val query = p["query"].orEmpty()
                if (query.startsWith("spotify:")) IntentManager.playSpotifyUri(query, this)
                else IntentManager.playSpotify(query, p["type"] ?: "track", this)
            }
            "open_browser" -> IntentManager.openBrowser(p["url"].orEmpty(), this)
            "control_media" -> MEDIA_KEYS[p["action"]]?.let { IntentManager.sendMediaKey(it, this) }
            "adjust_volume" -> IntentManager.adjustVolume(p["direction"].orEmpty(), p["steps"]?.toIntOrNull() ?: 1, this)
            "set_volume" -> p["percentage"]?.toIntOrNull()?.let { IntentManager.setVolume(it, this) }
            "update_memory" -> memory.edit().putString(p["key"], p["value"]).apply()
            "clear_memory" -> memory.edit().remove(p["key"]).apply()
            "describe_camera" -> return describeCamera()
            else -> {
                appendLog("Unknown tool: ${call.name}")
                return doneSpeaking()
            }
        }
        val speech = p["speech"]
        if (speech.isNullOrBlank()) {
            doneSpeaking()
        } else {
            history += "assistant" to speech
            say(speech)
        }
    }

    /** The facts kept by update_memory, as ClaudeApiClient appends them to the system prompt. */
    private fun memoryContext(): String {
        val facts = memory.all.toSortedMap()
        if (facts.isEmpty()) return ""
        return "\n\nWhat you remember about the driver:\n" +
            facts.entries.joinToString("\n") { "${it.key}: ${it.value}" }
    }

    private fun describeCamera() {
        val frame = binding.cameraPreview.bitmap ?: return say(getString(R.string.error_fallback))
        val jpeg = ByteArrayOutputStream()
        frame.compress(Bitmap.CompressFormat.JPEG, 85, jpeg)
        setStatus(R.string.status_thinking)
        claude.sendMessageWithImage(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)) {
            runOnUiThread { handle(it) }
        }
    }

    /** Saves a non-blank key; a blank one is refused with key_entry_invalid. */
    private fun saveKey(key: String): Boolean {
        if (key.isBlank()) {
            Toast.makeText(this, R.string.key_entry_invalid, Toast.LENGTH_SHORT).show()
            return false
        }
        prefs.edit().putString(KEY_ACCESS, key.trim()).apply()
        return true
    }

    private fun showKeyDialog() {
        val input = EditText(this).apply { setHint(R.string.key_entry_hint) }
        showDialog(R.string.key_entry_title, input, R.string.key_entry_message) { saveKey(input.text.toString()) }
    }

    /** A Theme.Loki.Dialog with OK and Cancel; OK closes it only when [onOk] accepts. */
    private fun showDialog(title: Int, view: View, message: Int? = null, onOk: () -> Boolean) {
        val builder = AlertDialog.Builder(this, R.style.Theme_Loki_Dialog).setTitle(title).setView(view)
        if (message != null) builder.setMessage(message)
        val dialog = builder
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (onOk()) dialog.dismiss() }
    }

    private fun showSettings() {
        val s = DialogSettingsBinding.inflate(LayoutInflater.from(ContextThemeWrapper(this, R.style.Theme_Loki_Dialog)))
        s.etAccessKey.setText(accessKey())
        s.tvLocationStatus.setText(
            if (location.hasPermission()) R.string.setting_location_granted else R.string.setting_location_denied
        )
        s.switchAutoStart.isChecked = prefs.getBoolean(KEY_AUTO_START, true)
        s.switchBackendStt.isChecked = prefs.getBoolean(KEY_BACKEND_STT, false)
        s.switchElevenLabs.isChecked = prefs.getBoolean(KEY_ELEVENLABS, true)
        val cameras = listOf(getString(R.string.camera_auto)) +
            getSystemService(CameraManager::class.java).cameraIdList
        val spinners = listOf(s.spinnerFrontCamera to KEY_FRONT_CAMERA, s.spinnerRearCamera to KEY_REAR_CAMERA)
        for ((spinner, key) in spinners) {
            spinner.adapter = ArrayAdapter(s.root.context, android.R.layout.simple_spinner_dropdown_item, cameras)
            spinner.setSelection(cameras.indexOf(prefs.getString(key, null)).coerceAtLeast(0))
        }
        showDialog(R.string.settings_title, s.root) {
            if (!saveKey(s.etAccessKey.text.toString())) return@showDialog false
            val edit = prefs.edit()
                .putBoolean(KEY_AUTO_START, s.switchAutoStart.isChecked)
                .putBoolean(KEY_BACKEND_STT, s.switchBackendStt.isChecked)
                .putBoolean(KEY_ELEVENLABS, s.switchElevenLabs.isChecked)
            for ((spinner, key) in spinners) edit.putString(key, spinner.selectedItem as String)
            edit.apply()
            applyAutoStart()
            true
        }
    }

    /** Floats the mic and the log over other apps while this screen is in the background. */
    private fun showOverlay() {
        if (overlay != null || !Settings.canDrawOverlays(this)) return
        val o = OverlayFloatingBinding.inflate(LayoutInflater.from(ContextThemeWrapper(this, R.style.Theme_Loki_Transparent)))
        o.tvLog.text = log
        o.fabMic.setOnClickListener { startListening() }
        o.btnSettings.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            showSettings()
        }
        o.btnExit.setOnClickListener { removeOverlay() }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.BOTTOM or Gravity.END }
        applicationContext.getSystemService(WindowManager::class.java).addView(o.root, params)
        overlay = o
    }

    private fun removeOverlay() {
        val o = overlay ?: return
        applicationContext.getSystemService(WindowManager::class.java).removeView(o.root)
        overlay = null
    }
}
