package com.bririnix.car.assistant

/** What one request to the relay comes back as. */
sealed class LokiResponse {
    data class Speech(val text: String) : LokiResponse()
    data class ToolCall(val name: String, val params: Map<String, String>) : LokiResponse()
    data class Error(val message: String) : LokiResponse()
    /** The relay rejected the X-Loki-Secret (HTTP 401). */
    object Unauthorized : LokiResponse()
}
