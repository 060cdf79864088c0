/*
 * Accepts at most one capture at a time, gated by authorization, a per-call scope check and
 * strictly increasing positive tokens, then copies the value on the calling thread and hands it to
 * the executor for writing. The consent revision is read once per submit and compared on every
 * later check, so a revision change, lost authorization or failed scope turns the result into
 * CANCELLED. finish disposes the copy, clears running and reports the outcome, and until it runs
 * every further submit is refused.
 */
package br.com.calvizo.app

import java.util.concurrent.Executor

/**
 * Single-writer capture gate that copies the image before enqueue and rechecks consent
 * before copying, before writing, and through the callback handed to the writer.
 */
class OfferCaptureQueue<T>(
    private val executor: Executor,
    private val authorized: () -> Boolean,
    private val consentRevision: () -> Long,
    initialToken: Long = 0L,
private val accepted: (Long) -> Unit = {},
    private val write: (T, () -> Boolean) -> Unit,
    private val dispose: (T) -> Unit,
    private val completed: (Outcome) -> Unit = {}
) {
    enum class Outcome { SAVED, FAILED, CANCELLED }
    // Updated on acceptance even if the copy later fails, so after token 5 is accepted, submitting
    // 5 or 4 again returns false.
    private var lastToken = initialToken
    private var running = false
    fun submit(token: Long, copy: () -> T?) = submit(token, { true }, copy)
    fun submit(token: Long, scopeAllowed: () -> Boolean, copy: () -> T?): Boolean {
        // Read before the lock so that any consent change after this point makes allowed() fail.
        val revision = consentRevision()
        synchronized(this) {
            if (!authorized() || !scopeAllowed() || running || token <= lastToken || token <= 0L) return false
            running = true
            lastToken = token
        }
        val value = try {
            accepted(token)
            // A null copy, or any Exception or OutOfMemoryError thrown here, ends as FAILED if
            // still allowed and CANCELLED otherwise, and submit returns false.
            if (allowed(revision, scopeAllowed)) copy() else null
        } catch (_: Exception) {
            null
        } catch (_: OutOfMemoryError) {
            null
        } ?: run {
            finish(null, if (allowed(revision, scopeAllowed)) Outcome.FAILED else Outcome.CANCELLED)
            return false
        }
        return try {
            executor.execute {
                val outcome = try {
                    if (allowed(revision, scopeAllowed)) {
                        // The writer gets a check it can poll to stop mid-write.
                        write(value) { allowed(revision, scopeAllowed) }
                        Outcome.SAVED
                    } else Outcome.CANCELLED
                } catch (_: Exception) {
                    if (allowed(revision, scopeAllowed)) Outcome.FAILED else Outcome.CANCELLED
                } catch (_: OutOfMemoryError) {
                    Outcome.FAILED
                }
                finish(value, outcome)
            }
            true
        } catch (_: Exception) {
            finish(value, Outcome.FAILED)
            false
        } catch (_: OutOfMemoryError) {
            finish(value, Outcome.FAILED)
            false
        }
    }

    private fun allowed(revision: Long, scopeAllowed: () -> Boolean) =
        authorized() && consentRevision() == revision && scopeAllowed()

    private fun finish(value: T?, result: Outcome) {
        // Dispose errors are swallowed so running is still cleared and completed still fires.
        value?.let { runCatching { dispose(it) } }
        synchronized(this) { running = false }
        runCatching { completed(result) }
    }
}
