/*
 * Holds a camera start's owner and a guard callback that together decide whether the start may
 * still proceed.
 */
package br.com.calvizo.app

class CameraStartAdmissionR313 internal constructor(
    val owner: String,
    private val guard: () -> Boolean,
    private val requestedFront: Boolean = false,
    internal val requestKey: Any? = null
) {
    fun selectedFront(configuredFront: Boolean): Boolean = requestedFront || configuredFront
    /**
     * A throwing guard counts as false.
     */
    fun stillCurrent(currentOwner: String?): Boolean =
        currentOwner == owner && runCatching(guard).getOrDefault(false)
}
