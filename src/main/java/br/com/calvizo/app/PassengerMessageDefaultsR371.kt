/*
 * Provides the built-in passenger message in Portuguese or English and normalizes stored message
 * JSON. normalized edits a copy. It inserts the example text only while the object is
 * uninitialized with blank text, otherwise it guarantees a text key. It then forces auto on and
 * marks the object initialized, so blank text saved later stays blank.
 */
package br.com.calvizo.app

import org.json.JSONObject

object PassengerMessageDefaultsR371 {
    const val INITIALIZED = "initializedR371"

    fun example(english: Boolean = false): String =
        if (english) listOf(
            "Hello! Your driver is on the way.",
            "Please wait in a safe place.",
            "Check the plate before getting in.",
            "Wear your seat belt. Please don't smoke.",
            "Let me know if you need anything.",
            "Thank you, and have a great trip!"
        ).joinToString("\n") else listOf(
            "Olá! Seu motorista está a caminho.",
            "Aguarde em um local seguro.",
            "Confira a placa antes de embarcar.",
            "Use o cinto e não fume no veículo.",
            "Se precisar de algo, pode me avisar.",
            "Obrigado e tenha uma ótima viagem!"
        ).joinToString("\n")

    fun normalized(original: JSONObject, english: Boolean = false): JSONObject =
        JSONObject(original.toString()).apply {
            if (!optBoolean(INITIALIZED) && optString("text").isNullOrBlank()) {
                put("text", example(english))
            } else if (!has("text")) {
                put("text", "")
            }
            // auto is set to true on every call, whatever value was stored.
            put("auto", true)
            put(INITIALIZED, true)
        }
}
