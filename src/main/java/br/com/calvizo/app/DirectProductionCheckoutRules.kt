/*
 * Checks a JSON configuration for production direct checkout. It requires the fixed environment
 * and mode, and boolean configured flags. It rejects recurring or hosted checkout and a differing
 * `api_flavor`. Methods must be distinct "card" or "pix" entries.
 */
package br.com.calvizo.app

import org.json.JSONObject

object DirectProductionCheckoutRules {
    fun configurationMatches(data: JSONObject): Boolean {
        if (data.optString("environment") != "production" ||
            data.optString("mode") != DirectCheckoutRules.MODE ||
            data.opt("processor_configured") !is Boolean ||
            data.opt("configured") !is Boolean ||
            data.opt("recurring") != false ||
            (data.has("hosted_checkout") && data.opt("hosted_checkout") != false) ||
            (data.has("api_flavor") && data.optString("api_flavor") != DirectCheckoutRules.MODE)
        ) return false
        val methods = data.optJSONArray("methods") ?: return false
        val typed = List(methods.length()) { methods.opt(it) }
        // Duplicates or any non-"card"/"pix" value reject the configuration; an empty list passes
        // this check.
        if (typed.size != typed.toSet().size ||
            typed.any { it !in setOf("card", "pix") }
        ) return false
        // An unconfigured setup passes; a configured one also needs `processor_configured` and at
        // least one method.
        return data.opt("configured") != true ||
            (data.opt("processor_configured") == true && typed.isNotEmpty())
    }
}
