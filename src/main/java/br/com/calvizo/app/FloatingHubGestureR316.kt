/*
 * Classifies one touch sequence as a drag, a hold (SUMMARY), a single tap (MENU) or a double tap
 * (FRONT_VIDEO). Callers feed `down`, `move` and `up`, and poll `holdRemaining`/`singleRemaining`
 * to know when to call `hold` and `single`. Guards are rechecked at each step, and a guard that
 * throws counts as false.
 */
package br.com.calvizo.app

import kotlin.math.abs

class FloatingHubGestureR316(
    private val slop: Int,
    private val doubleSlop: Int,
    private val holdMillis: Int,
    private val doubleMillis: Int,
    private val doubleEnabled: Boolean = true,
) {
    companion object {
        /**
         * Caps the delay at 250 and uses 250 for zero or negative input. For example, 400 gives
         * 250 and 180 gives 180.
         */
        fun doubleDelay(systemMillis: Int): Int = systemMillis.takeIf { it > 0 }?.coerceAtMost(250) ?: 250
    }

    enum class Kind { MENU, SUMMARY, FRONT_VIDEO }

    data class Invocation(
        val kind: Kind,
        val guard: () -> Boolean,
        val videoAction: (() -> Unit)? = null,
    )

    data class Release(
        val dragged: Boolean = false,
        val invocation: Invocation? = null,
    )

    private data class Pending(
        val at: Long,
        val x: Float,
        val y: Float,
        val guard: () -> Boolean,
        val videoAction: (() -> Unit)?,
    )

    private var active = false
    private var downAt = 0L
    private var x = 0f
    private var y = 0f
    private var dragged = false
    private var held = false
    /**
     * True when the current press is the second tap of a double tap.
     */
    private var second = false
    /**
     * The guard for the current press. For a second tap, it combines both presses' guards.
     */
    private var guard: () -> Boolean = { false }
    private var videoAction: (() -> Unit)? = null
    /**
     * A finished first tap that is waiting for the double-tap window to close.
     */
    private var pending: Pending? = null

    init {
        // `doubleSlop` must be at least `slop`.
        require(slop >= 0 && doubleSlop >= slop && holdMillis > 0 && doubleMillis > 0)
    }

    fun down(at: Long, rawX: Float, rawY: Float, newGuard: () -> Boolean): Boolean =
        downWithVideo(at, rawX, rawY, newGuard, null)

    fun downWithVideo(
        at: Long,
        rawX: Float,
        rawY: Float,
        newGuard: () -> Boolean,
        capturedVideoAction: (() -> Unit)?,
    ): Boolean {
        val previous = pending
        // A second press close in time and place to a pending tap counts as a double tap.
        second = doubleEnabled && previous != null &&
            at >= previous.at &&
            at - previous.at <= doubleMillis.toLong() &&
            abs(rawX - previous.x) <= doubleSlop &&
            abs(rawY - previous.y) <= doubleSlop &&
            runCatching { previous.guard.invoke() }.getOrDefault(false)
        // Any new press consumes the waiting tap. If the press is not a second tap, the earlier
        // tap never yields MENU.
        pending = null
        guard = if (second) {
            val first = checkNotNull(previous).guard
            {
                runCatching { first.invoke() }.getOrDefault(false) &&
                    runCatching { newGuard.invoke() }.getOrDefault(false)
            }
        } else newGuard
        // A double tap reuses the video action captured at the first press.
        videoAction = if (second) checkNotNull(previous).videoAction else capturedVideoAction
        // A negative time, non-finite coordinates or a failing guard leave the press inactive, so
        // `move` and `up` ignore it.
        active = at >= 0L &&
            rawX.isFinite() &&
            rawY.isFinite() &&
            runCatching { guard.invoke() }.getOrDefault(false)
        downAt = at
        x = rawX
        y = rawY
        dragged = false
        held = false
        return active
    }

    fun move(rawX: Float, rawY: Float): Boolean {
        if (!active) return false
        if (!runCatching { guard.invoke() }.getOrDefault(false)) {
            cancel()
            return false
        }
        if (!rawX.isFinite() || !rawY.isFinite()) {
            cancel()
            return false
        }
        // Once a drag is detected it stays set for this press, and it also drops any waiting tap.
        if (FloatingBrandShortcutRules.moved(rawX - x, rawY - y, slop)) {
            dragged = true
            pending = null
        }
        return dragged
    }

    fun holdRemaining(now: Long): Long? {
        if (!active || dragged || held || now < downAt) return null
        if (!runCatching { guard.invoke() }.getOrDefault(false)) return null
        // Example: `holdMillis` 500 and `downAt` 1000 give 200 at time 1300 and 0 from 1500
        // onward.
        return (holdMillis - (now - downAt)).coerceAtLeast(0L)
    }

    fun hold(now: Long): Invocation? {
        // Fires only when nothing remains. Setting `held` stops further hold polling and makes
        // `up` return nothing.
        if (holdRemaining(now) != 0L) return null
        held = true
        pending = null
        return Invocation(Kind.SUMMARY, guard)
    }

    /**
     * Checks run in a fixed order: invalid or cancelled press, drag, an already-fired hold, a long
     * press, a second tap, double taps disabled, and finally a waiting single tap.
     */
    fun up(at: Long, cancelled: Boolean = false): Release {
        if (!active) return Release()
        active = false
        val stillValid = !cancelled &&
            at >= downAt &&
            runCatching { guard.invoke() }.getOrDefault(false)
        if (!stillValid) {
            cancel()
            return Release()
        }
        if (dragged) {
            pending = null
            return Release(dragged = true)
        }
        if (held) {
            pending = null
            return Release()
        }
        // Reports a long press even if `hold` was never polled in time.
        if (at - downAt >= holdMillis) {
            pending = null
            return Release(invocation = Invocation(Kind.SUMMARY, guard))
        }
        if (second) {
            pending = null
            return Release(invocation = Invocation(Kind.FRONT_VIDEO, guard, videoAction))
        }
        if (!doubleEnabled) {
            return Release(invocation = Invocation(Kind.MENU, guard))
        }
        // The single tap is held back until the double-tap window has passed.
        pending = Pending(at, x, y, guard, videoAction)
        return Release()
    }

    fun singleRemaining(now: Long): Long? {
        val pending = pending ?: return null
        // Example: `doubleMillis` 250 and `pending.at` 1000 give 150 at time 1100. The result is
        // null while a new press is active.
        return if (active || now < pending.at || !runCatching { pending.guard.invoke() }.getOrDefault(false)) null
        else (doubleMillis - (now - pending.at)).coerceAtLeast(0L)
    }

    fun single(now: Long): Invocation? {
        if (singleRemaining(now) != 0L) return null
        val pending = pending ?: return null
        this.pending = null
        return Invocation(Kind.MENU, pending.guard)
    }

    /**
     * Resets the guard to always-false, so nothing fires until the next `down`.
     */
    fun cancel() {
        active = false
        pending = null
        guard = { false }
        videoAction = null
        second = false
        held = false
        dragged = false
    }
}
