/*
 * Tracks one camera start request through a small state machine. The request stays valid only
 * while the owner matches, fewer than 30 seconds have passed since issue and the guard returns
 * true. The caller polls next() with fresh Checks and acts on the returned Next. A permission
 * round trip goes through permissionResult, which returns the phase to READY. After START,
 * markSubmitted and then admit must follow in that order, and admit yields the admission only
 * once. A failed check usually cancels, and CANCELLED is final.
 */
package br.com.calvizo.app

class CameraStartRequestR313 private constructor(
    val owner: String,
    private val issuedAt: Long,
    private val guard: () -> Boolean,
    private val requestedFront: Boolean = false
) {
    private enum class Phase { READY, PERMISSION, DISPATCHED, ADMITTED, CANCELLED }

    private var phase = Phase.READY
    private var submitted = false

    /**
     * The front camera is used if it was requested at creation or if it is configured;
     * requestedFront can only add the front camera, never remove it.
     */
    fun selectedFront(configuredFront: Boolean): Boolean = requestedFront || configuredFront

    enum class Next {
        WAIT_RESUMED,
        WAIT_PERMISSION,
        REQUEST_PERMISSIONS,
        START,
        IDLE,
        CANCELLED
    }

    data class Checks(
        val owner: String?,
        val resumed: Boolean,
        val visible: Boolean,
        val cameraAllowed: Boolean,
        val permissionsGranted: Boolean,
        val notificationsEnabled: Boolean,
        val active: Boolean
    )

    @Synchronized
    fun identityCurrent(currentOwner: String?, now: Long): Boolean {
        /**
         * Lifetime window: with issuedAt 1000, any now from 1000 to 30999 passes, while 31000
         * fails, and so does a clock that reads earlier than issuedAt.
         */
        if (phase == Phase.CANCELLED || now < issuedAt || now - issuedAt >= TTL_MILLIS) return false
        if (currentOwner != owner) return false
        return try {
            // The guard runs on every check, and if it throws, the request is treated as no longer
            // current.
            guard()
        } catch (_: Throwable) {
            false
        }
    }

    @Synchronized fun cancel() { phase = Phase.CANCELLED }

    @Synchronized
    fun paused(ownPermissionDialog: Boolean) {
        // A pause caused by this request's own permission dialog keeps it alive; any other pause
        // cancels it.
        if (!ownPermissionDialog) cancel()
    }

    @Synchronized
    fun next(checks: Checks, now: Long): Next {
        if (phase == Phase.CANCELLED) return Next.CANCELLED
        // ADMITTED returns before the identity checks run, so expiry cannot cancel an admitted
        // request here.
        if (phase == Phase.ADMITTED) return Next.IDLE
        // These checks come before the phase waits, so losing identity, a disallowed camera or an
        // already active session cancels even a request that is waiting for permission or already
        // dispatched.
        if (!identityCurrent(checks.owner, now) || !checks.cameraAllowed || checks.active) {
            cancel()
            return Next.CANCELLED
        }
        if (phase == Phase.DISPATCHED) return Next.IDLE
        if (!checks.resumed || !checks.visible) return Next.WAIT_RESUMED
        // While in PERMISSION, next keeps waiting until permissionResult moves the phase back to
        // READY.
        if (phase == Phase.PERMISSION) return Next.WAIT_PERMISSION
        if (!checks.permissionsGranted) {
            phase = Phase.PERMISSION
            return Next.REQUEST_PERMISSIONS
        }
        if (!checks.notificationsEnabled) {
            cancel()
            return Next.CANCELLED
        }
        // Moving to DISPATCHED makes later calls return IDLE, so START is returned at most once.
        phase = Phase.DISPATCHED
        return Next.START
    }

    @Synchronized
    fun permissionResult(granted: Boolean, currentOwner: String?, now: Long): Boolean {
        // A result is accepted only while a permission request is outstanding, and a denial
        // cancels the request.
        if (phase != Phase.PERMISSION || !granted || !identityCurrent(currentOwner, now)) {
            cancel()
            return false
        }
        phase = Phase.READY
        return true
    }

    @Synchronized
    internal fun markSubmitted(currentOwner: String?, now: Long): Boolean {
        // The submitted flag allows one submission per dispatch; a second call cancels the
        // request.
        if (phase != Phase.DISPATCHED || submitted || !identityCurrent(currentOwner, now)) {
            cancel()
            return false
        }
        submitted = true
        return true
    }

    @Synchronized
    internal fun admit(currentOwner: String?, now: Long): CameraStartAdmissionR313? {
        if (phase != Phase.DISPATCHED || !submitted || !identityCurrent(currentOwner, now)) {
            cancel()
            return null
        }
        phase = Phase.ADMITTED
        return CameraStartAdmissionR313(owner, guard, requestedFront, this)
    }

    companion object {
        const val TTL_MILLIS = 30_000L

        /**
         * Returns null for a blank owner, a negative time, or a guard that returns false or
         * throws.
         */
        fun create(owner: String?, now: Long, guard: () -> Boolean): CameraStartRequestR313? {
            if (owner.isNullOrBlank() || now < 0) return null
            return try {
                if (!guard()) null else CameraStartRequestR313(owner, now, guard)
            } catch (_: Throwable) {
                null
            }
        }

        fun createFront(owner: String?, now: Long, guard: () -> Boolean): CameraStartRequestR313? {
            if (owner.isNullOrBlank() || now < 0) return null
            return try {
                if (!guard()) null else CameraStartRequestR313(owner, now, guard, requestedFront = true)
            } catch (_: Throwable) {
                null
            }
        }
    }
}
