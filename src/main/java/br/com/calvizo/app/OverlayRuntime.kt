/*
 * Holds overlay status in volatile fields shared across threads; only running notifies
 * SignalControlEvents, and only when its value changes.
 */
package br.com.calvizo.app

object OverlayRuntime {
    @Volatile
    private var serviceRunning = false

    var running: Boolean
        get() = serviceRunning
        set(value) {
            // Skipping equal writes stops repeated sets from firing change events.
            if (serviceRunning == value) return
            serviceRunning = value
            SignalControlEvents.changed()
        }

    @Volatile
    var displayedOfferToken: Long = 0L

    @Volatile
    var displayedAt: Long = 0L

    @Volatile
    var windowVisible: Boolean = false

    @Volatile
    var warningVisible: Boolean = false

    @Volatile
    var lastHideReason: String = ""

    @Volatile
    var renderState: String = "not_started"

    @Volatile
    var renderError: String = "none"

    @Volatile
    var renderFailures: Int = 0
}
