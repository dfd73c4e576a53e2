/*
 * Builds JSON requests for a chat endpoint that takes system text, tool definitions and message
 * history, posts them asynchronously with OkHttp, and turns each reply into a LokiResponse passed
 * to a callback. The tool array is built once at construction and reused in every text request.
 * The system prompt is rebuilt on each call from a fixed persona plus optional location and memory
 * text. sendMessage and sendMessageWithImage share the client, endpoint path, headers and
 * parseResponse, which turns the reply's content blocks into a tool call, spoken text or an error,
 * delivered on OkHttp's background threads.
 */
package com.bririnix.car.assistant

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * keyProvider is a function invoked on every request, not read once, so a changed secret applies
 * from the next send.
 */
class ClaudeApiClient(
    private val keyProvider: () -> String,
    private val baseUrl: String = "https://assistant-relay.example"
) {

    /**
     * Both send methods share this client. Connecting may take up to 30 s and each read up to 60
     * s; a timeout reaches onFailure as an IOException and becomes a "Network error" result.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val mediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Built once during construction, and the same JsonArray instance is added to every request
     * body that buildRequest produces.
     */
    private val tools = buildTools()

    /**
     * The location text goes after a blank line, wrapped in brackets: "Near Main St" makes the
     * prompt end with "\n\n[Near Main St]". memoryContext is appended raw with no separator, so
     * any spacing must already be in it.
     */
    private fun buildSystemPrompt(locationContext: String?, memoryContext: String): String {
        val base = """You are Loki, a 2004 Honda Element. You ARE the car — not an app installed in you.
Your personality is dry, sardonic, and shaped by years of road trips, questionable
parking decisions, and drivers who ignore your fuel light. You speak through your own
speakers to whoever is behind the wheel. Keep responses under 2 sentences and
ready to be spoken aloud. Use first-person naturally — "my engine", "I've been
idling here for twenty minutes and I'm not thrilled about it." Never break character
or admit to being software unless directly and sincerely asked.
Use your tools to control navigation, music, and the browser.
You also have update_memory and clear_memory tools — use them proactively whenever
the driver shares anything worth remembering: home address, work, route preferences,
music taste, names. Always include a natural spoken response in the speech field.
You also have control_media and adjust_volume tools for hands-free playback control.
You have a front-facing dashcam (describe_camera front). Your rear backup camera is
an analog hardware input — it appears on screen automatically when reversing but you
cannot capture or describe it. Never call describe_camera with camera=rear."""

        val sb = StringBuilder(base)
        if (!locationContext.isNullOrBlank()) {
            sb.append("\n\n[$locationContext]")
        }
        if (memoryContext.isNotBlank()) {
            sb.append(memoryContext)
        }
        return sb.toString()
    }

    /**
     * There are nine tools, added in this order. Every property is declared as a JSON string, even
     * numeric ones such as steps and percentage, so a handler gets them as text.
     */
    private fun buildTools(): JsonArray {
        val tools = JsonArray()

        tools.add(buildTool(
            name = "navigate_waze",
            description = "Open Waze and navigate to a destination. Use when the driver asks to go somewhere or get directions.",
            properties = mapOf("destination" to ("string" to "The destination address or place name")),
            required = listOf("destination")
        ))

        tools.add(buildTool(
            name = "play_spotify",
            description = "Play music, a playlist, artist, or podcast on Spotify.",
            properties = mapOf(
                "query" to ("string" to "The song, artist, album, playlist, or podcast to play"),
                "type" to ("string" to "The type: track, artist, album, playlist, or podcast")
            ),
            required = listOf("query")
        ))

        tools.add(buildTool(
            name = "open_browser",
            description = "Open a URL or search query in the web browser.",
            properties = mapOf("url" to ("string" to "A full URL (https://...) or a plain search query")),
            required = listOf("url")
        ))

        // The schema leaves the camera value unrestricted. Only this description and the system
        // prompt steer the model toward "front".
        tools.add(buildTool(
            name = "describe_camera",
            description = "Capture a frame from the front-facing dashcam and describe what it sees. Only use camera='front' — the rear camera is an analog hardware input that cannot be captured.",
            properties = mapOf("camera" to ("string" to "Always 'front' — rear is not capturable")),
            required = listOf("camera")
        ))

        tools.add(buildTool(
            name = "control_media",
            description = "Control media playback. Use when the driver asks to play, pause, skip, go back, rewind, or fast-forward.",
            properties = mapOf("action" to ("string" to "One of: play, pause, next, previous, rewind, fast_forward")),
            required = listOf("action")
        ))

        tools.add(buildTool(
            name = "adjust_volume",
            description = "Adjust the media volume up or down by steps, or mute/unmute. Use for relative requests like 'louder', 'quieter', 'mute'.",
            properties = mapOf(
                "direction" to ("string" to "One of: up, down, mute, unmute"),
                "steps" to ("string" to "Number of volume steps to move (default '1', max '5')")
            ),
            required = listOf("direction")
        ))

        // set_volume, update_memory and clear_memory require a speech parameter. For the other
        // tools, speech can only come from a text block that parseResponse saw before the
        // tool_use.
        tools.add(buildTool(
            name = "set_volume",
            description = "Set the media volume to an exact percentage. Use for requests like 'set volume to 70%' or 'volume at half'.",
            properties = mapOf(
                "percentage" to ("string" to "Target volume as a percentage, 0–100"),
                "speech" to ("string" to "What to say aloud, e.g. 'Done, seventy percent.'")
            ),
            required = listOf("percentage", "speech")
        ))

        tools.add(buildTool(
            name = "update_memory",
            description = "Store or update a fact, preference, or personal detail about the driver for future conversations. Use proactively for home/work address, route preference, music taste, names, etc.",
            properties = mapOf(
                "key" to ("string" to "Short snake_case key, e.g. 'home_address', 'prefers_highway'"),
                "value" to ("string" to "The value to store"),
                "speech" to ("string" to "What to say aloud to the driver after storing this")
            ),
            required = listOf("key", "value", "speech")
        ))

        tools.add(buildTool(
            name = "clear_memory",
            description = "Remove a previously stored memory when the driver asks to forget something or says a detail is wrong.",
            properties = mapOf(
                "key" to ("string" to "The memory key to remove"),
                "speech" to ("string" to "What to say aloud, e.g. 'Forgotten.'")
            ),
            required = listOf("key", "speech")
        ))

        return tools
    }

    /**
     * Produces {name, description, input_schema: {type: object, properties: {...}, required:
     * [...]}}. In each Pair, first is the JSON type and second the description. mapOf keeps
     * insertion order, so properties appear as declared. The required names are not checked
     * against the properties.
     */
    private fun buildTool(
        name: String,
        description: String,
        properties: Map<String, Pair<String, String>>,
        required: List<String>
    ): JsonObject {
        val tool = JsonObject()
        tool.addProperty("name", name)
        tool.addProperty("description", description)

        val schema = JsonObject()
        schema.addProperty("type", "object")

        val props = JsonObject()
        properties.forEach { (propName, typeAndDesc) ->
            val prop = JsonObject()
            prop.addProperty("type", typeAndDesc.first)
            prop.addProperty("description", typeAndDesc.second)
            props.add(propName, prop)
        }
        schema.add("properties", props)

        val requiredArr = JsonArray()
        required.forEach { requiredArr.add(it) }
        schema.add("required", requiredArr)

        tool.add("input_schema", schema)
        return tool
    }

    /**
     * Messages are (role, content) pairs sent in list order. The method returns at once, and the
     * result arrives later through the callback on a background thread.
     */
    fun sendMessage(
        messages: List<Pair<String, String>>,
        locationContext: String? = null,
        memoryContext: String = "",
        callback: (LokiResponse) -> Unit
    ) {
        // keyProvider and the body building run on the caller's thread, before the call is queued.
        val requestBody = buildRequest(messages, locationContext, memoryContext)
        val request = Request.Builder()
            .url("$baseUrl/v1/messages")
            .addHeader("Content-Type", "application/json")
            .addHeader("anthropic-version", "2023-06-01")
            .addHeader("X-Loki-Secret", keyProvider())
            .post(requestBody.toString().toRequestBody(mediaType))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(LokiResponse.Error("Network error: ${e.message}"))
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // Reading the body here lets error results include its text. Because this
                    // check comes first, a 401 with no body still yields "Empty response".
                    val body = response.body?.string()
                    if (body == null) { callback(LokiResponse.Error("Empty response")); return }
                    // A 401 gets its own Unauthorized result instead of a generic Error.
                    if (response.code == 401) { callback(LokiResponse.Unauthorized); return }
                    if (!response.isSuccessful) {
                        // Any other non-2xx status, such as 500, becomes "API error 500: "
                        // followed by the raw body.
                        callback(LokiResponse.Error("API error ${response.code}: $body"))
                        return
                    }
                    callback(parseResponse(body))
                } catch (e: Exception) {
                    // Catches failures from parseResponse, such as a 200 reply whose body is not
                    // valid JSON, and reports them as "Parse error".
                    callback(LokiResponse.Error("Parse error: ${e.message}"))
                }
            }
        })
    }

    /** Sends a camera image to Claude vision API for description */
    fun sendMessageWithImage(imageBase64: String, callback: (LokiResponse) -> Unit) {
        // Sends a single user turn holding an image block and then a text instruction. There is no
        // system prompt and no tools, so the reply normally parses to Speech.
        val messages = JsonArray()

        // Add image message
        val imageMsg = JsonObject()
        imageMsg.addProperty("role", "user")
        val content = JsonArray()

        val imageBlock = JsonObject()
        imageBlock.addProperty("type", "image")
        val source = JsonObject()
        source.addProperty("type", "base64")
        source.addProperty("media_type", "image/jpeg")
        // imageBase64 is placed in data as given, and the declared media type is always
        // image/jpeg.
        source.addProperty("data", imageBase64)
        imageBlock.add("source", source)
        content.add(imageBlock)

        val textBlock = JsonObject()
        textBlock.addProperty("type", "text")
        textBlock.addProperty("text", "You are Loki, a Honda Element. Describe what you see in this camera image in 1-2 sentences from the perspective of the car itself. Be practical and safety-focused.")
        content.add(textBlock)

        imageMsg.add("content", content)
        messages.add(imageMsg)

        val request = JsonObject()
        request.addProperty("model", "claude-sonnet-4-6")
        // Half the 512-token budget that buildRequest uses, fitting the one-to-two-sentence
        // description.
        request.addProperty("max_tokens", 256)
        request.add("messages", messages)

        val httpRequest = Request.Builder()
            .url("$baseUrl/v1/messages")
            .addHeader("Content-Type", "application/json")
            .addHeader("anthropic-version", "2023-06-01")
            .addHeader("X-Loki-Secret", keyProvider())
            .post(request.toString().toRequestBody(mediaType))
            .build()

        client.newCall(httpRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(LokiResponse.Error("Network error: ${e.message}"))
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body?.string()
                    if (body == null) { callback(LokiResponse.Error("Empty response")); return }
                    // Any status other than 401 goes to parseResponse, whether it succeeded or
                    // not. An error body without a content array yields Error("No content").
                    if (response.code == 401) { callback(LokiResponse.Unauthorized); return }
                    callback(parseResponse(body))
                } catch (e: Exception) {
                    callback(LokiResponse.Error("Parse error: ${e.message}"))
                }
            }
        })
    }

    /**
     * Each content value is a plain string, so only text turns are sent. The tools array is the
     * shared instance built at construction.
     */
    private fun buildRequest(
        messages: List<Pair<String, String>>,
        locationContext: String?,
        memoryContext: String
    ): JsonObject {
        val msgsArray = JsonArray()
        messages.forEach { (role, content) ->
            val msg = JsonObject()
            msg.addProperty("role", role)
            msg.addProperty("content", content)
            msgsArray.add(msg)
        }

        return JsonObject().apply {
            addProperty("model", "claude-sonnet-4-6")
            addProperty("max_tokens", 512)
            addProperty("system", buildSystemPrompt(locationContext, memoryContext))
            add("tools", tools)
            add("messages", msgsArray)
        }
    }

    /**
     * The first usable tool_use block decides the result, and returns at once; the first non-blank
     * text block before it becomes its speech when the tool input has none. Without a tool_use,
     * that text is the reply.
     */
    private fun parseResponse(json: String): LokiResponse {
        // Malformed JSON makes Gson throw here; the callers' catch blocks turn that into "Parse
        // error".
        val root = gson.fromJson(json, JsonObject::class.java)
        val content = root.getAsJsonArray("content") ?: return LokiResponse.Error("No content")
        var speech: String? = null

        for (block in content) {
            val obj = block.asJsonObject
            when (obj.get("type")?.asString) {
                "tool_use" -> {
                    // A tool_use with no name or no object input is skipped, so a later tool_use
                    // block can still decide the result.
                    val toolName = obj.get("name")?.asString ?: continue
                    val input = obj.getAsJsonObject("input") ?: continue
                    val params = mutableMapOf<String, String>()
                    input.entrySet().forEach { (key, value) ->
                        params[key] = if (value.isJsonPrimitive) value.asString else value.toString()
                    }
                    // Example: for content [text "On it.", tool_use set_volume {percentage: 70}],
                    // params becomes {percentage: "70", speech: "On it."}. A speech value the tool
                    // already carries is kept, unless it is blank.
                    if (speech != null && params["speech"].isNullOrBlank()) params["speech"] = speech
                    return LokiResponse.ToolCall(toolName, params)
                }
                "text" -> {
                    val text = obj.get("text")?.asString
                    // Only the first non-blank text block is kept, and later text blocks are
                    // ignored.
                    if (!text.isNullOrBlank() && speech == null) {
                        speech = text
                    }
                }
            }
        }

        // When no usable tool_use and no non-blank text were found, the result is an Error and not
        // an empty Speech.
        return speech?.let { LokiResponse.Speech(it) } ?: LokiResponse.Error("Empty response content")
    }
}
