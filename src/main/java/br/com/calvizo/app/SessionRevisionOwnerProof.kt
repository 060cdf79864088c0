/*
 * Ties an expected owner to the current encrypted session revision and hands out guards that stay
 * true only while that revision is unchanged. snapshot() caches one Revision per encrypted string.
 * matchesOwner decodes each revision's owner once, and capture wraps these checks with the allowed
 * and session-guard predicates in a closure. Revision fields change only under lock, while the
 * reader and decoder callbacks run outside it.
 */
package br.com.calvizo.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class SessionRevisionOwnerProof(
    private val readEncryptedRevision: () -> String?,
    private val decodeOwner: () -> String?,
    private val opaqueSessionGuard: (() -> String?) -> (() -> Boolean),
    private val newMarker: (() -> String?)? = null
) {
    private val lock = Any()
    private val markerSequence = AtomicLong(0L)
    private var revision: Revision? = null

    fun invalidate() = synchronized(lock) { revision = null }

    /**
     * Passes only if currentOwner equals expectedOwner both before and after the decoded owner of
     * the same revision is confirmed to match; a revision change in between gives false.
     */
    fun matchesOwner(expectedOwner: String?, currentOwner: () -> String?): Boolean {
        if (expectedOwner.isNullOrBlank() || runCatching(currentOwner).getOrNull() != expectedOwner) return false
        val captured = snapshot() ?: return false
        // Only one caller decodes the owner of a revision; concurrent callers fail instead of waiting.
        val proven = synchronized(lock) {
            when {
                revision !== captured -> return false
                captured.decoded -> true
                captured.decoding -> return false
                else -> {
                    captured.decoding = true
                    false
                }
            }
        }
        if (!proven) {
            // A blank or failing decode is stored as a null owner, which cannot equal a non-blank
            // expectedOwner.
            val owner = runCatching(decodeOwner).getOrNull()?.takeIf { it.isNotBlank() }
            // The owner is stored only if the revision read again is still the captured one, so an
            // owner decoded from stale data is not kept.
            val revisionStayedStable = snapshot() === captured
            val ownerWasProven = synchronized(lock) {
                if (revision === captured && revisionStayedStable) {
                    captured.owner = owner
                    captured.decoded = true
                    captured.decoding = false
                    true
                } else false
            }
            if (!ownerWasProven) return false
        }
        val stillCaptured = snapshot() === captured
        val finalCaptured = synchronized(lock) {
            revision === captured && captured.decoded && captured.owner == expectedOwner
        }
        if (!stillCaptured || !finalCaptured) return false
        return runCatching { currentOwner() == expectedOwner }.getOrDefault(false)
    }

    fun capture(
        expectedOwner: String?,
        currentOwner: () -> String?,
        allowed: () -> Boolean
    ): () -> Boolean {
        if (!matchesOwner(expectedOwner, currentOwner) || !runCatching(allowed).getOrDefault(false)) return { false }
        val captured = snapshot() ?: return { false }
        val authGuard = runCatching { opaqueSessionGuard(::markerForGuard) }.getOrNull() ?: return { false }
        val retired = AtomicBoolean(false)
        // After its first false result the guard is retired and returns false from then on, even
        // if the session matches again.
        val guard: () -> Boolean = {
            if (retired.get()) false
            else runCatching {
                // Revision and session guard are checked both before and after the owner and
                // allowed checks, so a change during them fails the call.
                snapshot() === captured &&
                    authGuard() &&
                    matchesOwner(expectedOwner, currentOwner) &&
                    allowed() &&
                    snapshot() === captured &&
                    authGuard()
            }
                .getOrDefault(false)
                .also { if (!it) retired.set(true) }
        }
        // The guard is run once here, and callers get a constant-false closure if it already
        // fails.
        return if (guard()) guard else ({ false })
    }

    /**
     * The same encrypted string returns the cached Revision with its decoded owner; an unreadable
     * or empty string clears the cache.
     */
    private fun snapshot(): Revision? {
        val encrypted = try {
            readEncryptedRevision()
        } catch (e: Exception) {
            invalidate()
            return null
        }
        if (encrypted.isNullOrEmpty()) {
            invalidate()
            return null
        }
        synchronized(lock) {
            revision?.takeIf { it.encrypted == encrypted }
        }?.let { return it }
        // The counter form gives opaque-1, opaque-2 and so on; at Long.MAX_VALUE the check throws,
        // and the revision is invalidated.
        val marker = try {
            newMarker?.invoke() ?: "opaque-${markerSequence.updateAndGet { value ->
                check(value < Long.MAX_VALUE) { "Session revision exhausted" }
                value + 1L
            }}"
        } catch (e: Exception) {
            invalidate()
            return null
        }
        // Another thread may have cached this string since the first check, so its Revision is
        // reused and this marker dropped.
        return synchronized(lock) {
            revision?.takeIf { it.encrypted == encrypted } ?: Revision(encrypted, marker).also { revision = it }
        }
    }

    private fun markerForGuard(): String? = snapshot()?.marker

    private class Revision(
        val encrypted: String,
        val marker: String
    ) {
        var decoding: Boolean = false
        var decoded: Boolean = false
        var owner: String? = null
    }
}
