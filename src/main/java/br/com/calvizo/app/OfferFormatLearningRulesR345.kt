/*
 * Learns on-screen offer layouts for each provider. A Template of three stacked normalized boxes
 * is checked against fixed provider, header and action sets, and admit then matches it against
 * stored Profiles using per-edge tolerances. A Proof counts only if its Scope equals the current
 * one, it is confirmed and persisted, it is recent, and it carries five matching OCR and text
 * values. Each new contentKey adds one example to the matching profile, while an unmatched
 * template starts a new profile. Callers keep the returned list and treat null as a rejection that
 * leaves their list unchanged.
 */
package br.com.calvizo.app

import java.security.MessageDigest
import kotlin.math.abs

object OfferFormatLearningRulesR345 {
    const val SCHEMA = 1
    const val MAX_AGE_MS = 3_000L
    const val MAX_PROFILES = 64
    const val REQUIRED_EXAMPLES = 3

    private val providers = setOf("com.ubercab.driver", "com.app99.driver")
    private val headers = setOf("uberx", "uber x", "comfort", "business comfort", "black", "priority", "99pop", "99 pop", "pop", "pgto. no app", "pagamento no app", "dinheiro")
    /**
     * matches() needs the whole string, so only exactly 64 lowercase hex characters pass, which is
     * the shape digest produces.
     */
    private val hex = Regex("[a-f0-9]{64}")

    data class Box(val left: Double, val top: Double, val right: Double, val bottom: Double) {
        // Coordinates are screen fractions in 0..1, and a NaN edge, an infinite edge, a zero-width
        // box or a zero-height box is invalid.
        fun valid(): Boolean = listOf(left, top, right, bottom).all { it.isFinite() } &&
            left >= 0.0 && top >= 0.0 && right <= 1.0 && bottom <= 1.0 && right > left && bottom > top
    }

    data class Template(val provider: String, val header: String, val action: String, val fields: List<Box>)

    data class Scope(
        val owner: String,
        val provider: String,
        val window: Int,
        val generation: Long,
        val session: Long,
    )

    data class Profile(val id: String, val template: Template, val contentKeys: Set<String>, val lastValidatedAt: Long) {
        /**
         * Three distinct keys make a profile active, and valid(Profile) allows at most three keys,
         * so admit stops adding keys once a profile is active.
         */
        val active: Boolean get() = contentKeys.size >= REQUIRED_EXAMPLES
    }

    data class Proof(
        val scope: Scope,
        val capturedAt: Long,
        val confirmed: Boolean,
        val persisted: Boolean,
        val ocrValues: List<Double>,
        val textValues: List<Double>,
        val contentKey: String,
    )

    /**
     * Every output is 64 lowercase hex characters, two per SHA-256 byte.
     */
    fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * The owner is stored only as a prefixed digest, which admit later requires to match hex.
     */
    fun scope(
        owner: String,
        provider: String,
        window: Int,
        generation: Long,
        session: Long,
    ) = Scope(digest("format-owner-v1|$owner"), provider, window, generation, session)

    /**
     * Boxes must be strictly ordered from top to bottom, with each one ending above where the next
     * begins.
     */
    fun valid(t: Template): Boolean =
        t.provider in providers &&
            t.header in headers &&
            t.action in setOf("aceitar", "selecionar", "accept", "select") &&
            t.fields.size == 3 &&
            t.fields.all(Box::valid) &&
            t.fields[0].bottom < t.fields[1].top &&
            t.fields[1].bottom < t.fields[2].top

    fun valid(p: Profile): Boolean =
        hex.matches(p.id) &&
            valid(p.template) &&
            p.contentKeys.size in 1..3 &&
            p.contentKeys.all { hex.matches(it) } &&
            p.lastValidatedAt > 0L

    /**
     * Right edges may drift by 0.060, left edges by 0.025, and top and bottom edges by 0.018, so
     * lefts of 0.10 and 0.12 still match.
     */
    fun compatible(a: Template, b: Template): Boolean =
        valid(a) && valid(b) &&
            a.provider == b.provider &&
            a.header == b.header &&
            a.action == b.action &&
            a.fields.zip(b.fields).all { (first, second) ->
                abs(first.left - second.left) <= 0.025 &&
                    abs(first.top - second.top) <= 0.018 &&
                    abs(first.bottom - second.bottom) <= 0.018 &&
                    abs(first.right - second.right) <= 0.060
            }

    // Returns the updated profile list, or null when the proof or the stored profiles are rejected.
    fun admit(
        profiles: List<Profile>,
        template: Template,
        proof: Proof,
        current: Scope,
        elapsed: Long,
        epoch: Long,
    ): List<Profile>? {
        // A stored list that is oversized, malformed or has duplicate ids is rejected whole rather
        // than repaired.
        if (profiles.size > MAX_PROFILES || profiles.any { !valid(it) }) return null
        if (profiles.map { it.id }.distinct().size != profiles.size || !valid(template)) return null
        // The age check uses the caller's clock, so with capturedAt 1_000 an elapsed of 4_000
        // passes but 4_001 fails. OCR values must equal the text values exactly, and the values at
        // indices 0, 3 and 4 must be positive.
        if (
            proof.scope != current ||
            !hex.matches(current.owner) ||
            current.provider != template.provider ||
            current.window < 0 ||
            current.generation < 0 ||
            current.session < 0 ||
            !proof.confirmed ||
            !proof.persisted ||
            elapsed < proof.capturedAt ||
            elapsed - proof.capturedAt > MAX_AGE_MS ||
            epoch <= 0L ||
            proof.ocrValues.size != 5 ||
            proof.textValues.size != 5 ||
            !hex.matches(proof.contentKey) ||
            proof.ocrValues.any { !it.isFinite() || it < 0.0 } ||
            proof.ocrValues[0] <= 0.0 ||
            proof.ocrValues[3] <= 0.0 ||
            proof.ocrValues[4] <= 0.0 ||
            proof.ocrValues.zip(proof.textValues).any { (ocr, text) -> !text.isFinite() || ocr != text }
        ) return null

        val compatibleProfiles = profiles.filter { compatible(it.template, template) }
        // A template matching two profiles is ambiguous and is rejected.
        if (compatibleProfiles.size > 1) return null
        val existing = compatibleProfiles.singleOrNull()
        if (existing != null) {
            // A repeated key or an already active profile returns the list unchanged, so no
            // example is counted twice.
            if (proof.contentKey in existing.contentKeys || existing.active) return profiles
            return profiles.map {
                if (it.id == existing.id) {
                    it.copy(contentKeys = it.contentKeys + proof.contentKey, lastValidatedAt = epoch)
                } else {
                    it
                }
            }
        }
        if (profiles.size >= MAX_PROFILES) return null
        // The id hashes the template's identity, including the field list's toString, so a layout
        // with the same values always gets the same id.
        val id = digest("format-v1|${template.provider}|${template.header}|${template.action}|${template.fields}")
        if (profiles.any { it.id == id }) return null
        return profiles + Profile(id, template, setOf(proof.contentKey), epoch)
    }
}
