// Stand-ins for the two servers Loki talks to, which can't be had here: the relay of the Claude
// Messages API (POST /v1/messages) and the TTS server (POST /tts), on loopback. The relay is a
// plain stand-in of the model: each reply is computed from the request, no model is run.
package com.bririnix.car.assistant.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Collections
import javax.imageio.ImageIO

class StandInServers(private val secret: String) {

    /** One line for each request received, in order. */
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StandInServers {
        server.createContext("/v1/messages") { serve(it) { body -> "application/json" to relay(body).toByteArray() } }
        server.createContext("/tts") { serve(it) { body -> "audio/wav" to speak(body) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange, handle: (JsonObject) -> Pair<String, ByteArray>) {
        exchange.use {
            val text = it.requestBody.readBytes().decodeToString()
            val key = it.requestHeaders.getFirst("X-Loki-Secret")
            val (code, type, reply) = try {
                val body = JsonParser.parseString(text).asJsonObject
                received += "${it.requestURI.path} ${summary(body)}"
                if (key != secret) Triple(401, "text/plain", "unauthorized".toByteArray())
                else handle(body).let { (type, bytes) -> Triple(200, type, bytes) }
            } catch (e: Exception) {
                Triple(500, "text/plain", "stand-in error: ${e.message}".toByteArray())
            }
            it.responseHeaders.add("Content-Type", type)
            it.sendResponseHeaders(code, reply.size.toLong())
            it.responseBody.write(reply)
        }
    }

    private fun summary(body: JsonObject): String = when {
        body.has("text") -> "text=\"${body["text"].asString}\""
        else -> {
            val last = body.getAsJsonArray("messages").last().asJsonObject["content"]
            val turn = if (last.isJsonPrimitive) "\"${last.asString}\"" else "[${last.asJsonArray.joinToString { it.asJsonObject["type"].asString }}]"
            "messages=${body.getAsJsonArray("messages").size()} last=$turn"
        }
    }

    /** The model's stand-in: a tool call, an image described, or a short reply. */
    private fun relay(body: JsonObject): String {
        val content = body.getAsJsonArray("messages").last().asJsonObject["content"]
        val image = if (content.isJsonArray) content.asJsonArray.map { it.asJsonObject }.firstOrNull { it["type"].asString == "image" } else null
        if (image != null) return text(describe(image.getAsJsonObject("source")["data"].asString))

        val words = content.asString.trim()
        val tools = body.getAsJsonArray("tools")?.map { it.asJsonObject["name"].asString }.orEmpty()
        val tool = tools.firstOrNull { words.startsWith(it) }
        if (tool != null) {
            val input = JsonObject()
            words.removePrefix(tool).split(';').map { it.trim() }.filter { '=' in it }.forEach {
                input.addProperty(it.substringBefore('=').trim(), it.substringAfter('=').trim())
            }
            val block = JsonObject().apply {
                // The tool_use id is always toolu_standin, whereas the Messages API gives each
                // tool call its own id.
                addProperty("type", "tool_use"); addProperty("id", "toolu_standin"); addProperty("name", tool); add("input", input)
            }
            return reply(block)
        }
        val context = body["system"]?.asString.orEmpty().substringAfter("\n\n", "").lines()
            .map { it.trim('[', ']', ' ') }.filter { it.isNotBlank() }
        val known = if (context.isEmpty()) "" else " What I know: ${context.joinToString("; ")}."
        return text("You said \"$words\".$known")
    }

    private fun text(text: String) = reply(JsonObject().apply { addProperty("type", "text"); addProperty("text", text) })

    /**
     * Replies hold only type, role and content; a Messages API response also carries id, model,
     * stop_reason and usage.
     */
    private fun reply(block: JsonObject) = JsonObject().apply {
        addProperty("type", "message")
        addProperty("role", "assistant")
        add("content", JsonArray().apply { add(block) })
    }.toString()

    /** Size and main colour of a JPEG, decoded with javax.imageio. */
    private fun describe(base64: String): String {
        val picture = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(base64)))
            ?: return "I can't make out that picture."
        val counts = HashMap<String, Int>()
        for (y in 0 until picture.height) for (x in 0 until picture.width) {
            val rgb = picture.getRGB(x, y)
            val name = colourName((rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF)
            counts[name] = (counts[name] ?: 0) + 1
        }
        return "I see a ${picture.width} by ${picture.height} picture, mostly ${counts.maxByOrNull { it.value }!!.key}."
    }

    private fun colourName(r: Int, g: Int, b: Int): String {
        val palette = mapOf(
            "black" to intArrayOf(0, 0, 0), "white" to intArrayOf(255, 255, 255), "grey" to intArrayOf(128, 128, 128),
            "dark grey" to intArrayOf(48, 48, 48), "red" to intArrayOf(220, 30, 30), "orange" to intArrayOf(255, 140, 0),
            "yellow" to intArrayOf(240, 220, 40), "green" to intArrayOf(40, 170, 60), "blue" to intArrayOf(40, 80, 220),
            "purple" to intArrayOf(140, 50, 170), "brown" to intArrayOf(120, 70, 30),
        )
        return palette.minByOrNull { (_, c) -> (c[0] - r) * (c[0] - r) + (c[1] - g) * (c[1] - g) + (c[2] - b) * (c[2] - b) }!!.key
    }

    /** The text spoken by Debian's espeak-ng, as WAV bytes. */
    private fun speak(body: JsonObject): ByteArray {
        val wav = File.createTempFile("standin_tts_", ".wav")
        try {
            val process = ProcessBuilder("espeak-ng", "-w", wav.path, body["text"].asString).redirectErrorStream(true).start()
            process.inputStream.readBytes()
            check(process.waitFor() == 0) { "espeak-ng failed" }
            return wav.readBytes()
        } finally {
            wav.delete()
        }
    }
}
