/*
 * Spaces out update checks, allows one at a time and keeps the last successful manifest for six
 * hours. A caller runs a check only when begin returns true, then passes the manifest or null to
 * complete. fresh returns the cached manifest while the success window lasts. Every method locks
 * the instance.
 */
package br.com.calvizo.app

class AppUpdateCheckCache {
    private var cached: AppReleaseManifest? = null
    private var attemptedAt: Long? = null
    private var succeededAt: Long? = null
    private var retryInterval: Long = FAILURE_RETRY_MILLIS
    private var busy = false

    @Synchronized
    fun begin(now: Long): Boolean {
        require(now >= 0L)
        if (busy) return false
        val previousAttempt = attemptedAt
        // After a failure at 0, begin(600_000) returns false and begin(900_000) returns true.
        if (previousAttempt != null && now >= previousAttempt && now - previousAttempt < retryInterval) {
            return false
        }
        // The clock moved backwards: the cached result can no longer be trusted
        if (previousAttempt != null && now < previousAttempt) {
            cached = null
            succeededAt = null
        }
        busy = true
        attemptedAt = now
        return true
    }

    @Synchronized
    fun complete(now: Long, result: AppReleaseManifest?) {
        require(now >= 0L)
        // A complete with no matching begin is ignored.
        if (!busy) return
        busy = false
        // The waiting interval counts from when the check finished, not when it started.
        attemptedAt = now
        retryInterval = if (result == null) FAILURE_RETRY_MILLIS else SUCCESS_CACHE_MILLIS
        result?.let {
            cached = it
            succeededAt = now
        }
    }

    @Synchronized
    fun fresh(now: Long): AppReleaseManifest? {
        val timestamp = succeededAt ?: return null
        val manifest = cached ?: return null
        // A timestamp later than now counts as stale.
        return if (now < timestamp || now - timestamp >= SUCCESS_CACHE_MILLIS) null else manifest
    }

    private companion object {
        const val SUCCESS_CACHE_MILLIS = 6L * 60L * 60L * 1_000L
        const val FAILURE_RETRY_MILLIS = 15L * 60L * 1_000L
    }
}
