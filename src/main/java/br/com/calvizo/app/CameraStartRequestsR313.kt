/*
 * Keeps at most one pending hub request and one pending service request, each stored under a
 * one-shot nonce token. Issuing cancels both slots before it stores a new hub request. The caller
 * later redeems the token through claimHub. submit marks a request as submitted and files it under
 * a fresh service token. admitService then redeems that token for an admission. Every public
 * method is synchronized on this instance.
 */
package br.com.calvizo.app

import java.util.UUID

class CameraStartRequestsR313(private val nonce: () -> String = { UUID.randomUUID().toString() }) {
    private var hub: Pair<String, CameraStartRequestR313>? = null
    private var service: Pair<String, CameraStartRequestR313>? = null

    @Synchronized
    fun issueHub(owner: String?, now: Long, guard: () -> Boolean): String? =
        replaceHub(owner, now, guard, front = false)

    @Synchronized
    fun issueHubFront(owner: String?, now: Long, guard: () -> Boolean): String? =
        replaceHub(owner, now, guard, front = true)

    private fun replaceHub(owner: String?, now: Long, guard: () -> Boolean, front: Boolean): String? {
        // Issuing a new hub request also cancels a pending service request, so the newest issue
        // replaces anything still in flight.
        hub?.second?.cancel()
        hub = null
        service?.second?.cancel()
        service = null
        val request = if (front) {
            CameraStartRequestR313.createFront(owner, now, guard)
        } else {
            CameraStartRequestR313.create(owner, now, guard)
        } ?: return null
        val token = nonce()
        hub = token to request
        return token
    }

    @Synchronized
    fun claimHub(value: String?, owner: String?, now: Long): CameraStartRequestR313? {
        val current = hub ?: return null
        if (value == null || current.first != value) return null
        // The slot is cleared before the identity check, so a matching token can be claimed only
        // once, even when the request has gone stale.
        hub = null
        val request = current.second
        if (request.identityCurrent(owner, now)) return request
        request.cancel()
        return null
    }

    @Synchronized
    fun discardHub(value: String?) {
        val current = hub ?: return
        if (current.first != value) return
        current.second.cancel()
        hub = null
    }

    @Synchronized
    fun manual(owner: String?, now: Long, guard: () -> Boolean): CameraStartRequestR313? {
        hub?.second?.cancel()
        hub = null
        service?.second?.cancel()
        service = null
        // The manual request is not stored in either slot; the caller holds it directly.
        return CameraStartRequestR313.create(owner, now, guard)
    }

    @Synchronized
    fun submit(request: CameraStartRequestR313, owner: String?, now: Long): String? {
        // When markSubmitted fails, the request is cancelled and any existing service entry is
        // left untouched.
        if (!request.markSubmitted(owner, now)) return null
        // Only one service request can be pending, so the older one is cancelled.
        service?.second?.cancel()
        val token = nonce()
        service = token to request
        return token
    }

    @Synchronized
    fun admitService(value: String?, owner: String?, now: Long): CameraStartAdmissionR313? {
        val current = service ?: return null
        // A non-matching token leaves the pending service request in place.
        if (value == null || current.first != value) return null
        service = null
        // admit may still return null and cancel the request, and the slot stays cleared either
        // way.
        return current.second.admit(owner, now)
    }

    @Synchronized
    fun discardService(value: String?) {
        val current = service ?: return
        if (current.first != value) return
        current.second.cancel()
        service = null
    }
}
