package br.com.calvizo.app

/** Which camera the VideoMAX screen shows: the running one, a hub's front request, or the chosen one. */
object CameraFrontPresentationR316 {
    fun front(active: Boolean, runtimeFront: Boolean, requestedOverride: Boolean, configured: Boolean): Boolean =
        if (active) runtimeFront else requestedOverride || configured

    /**
     * A hub request for the front camera holds from begin until the recording it started has
     * completed (the completed revision moved on while nothing runs), or until clear.
     */
    class Override {
        private var revision: Int? = null

        fun begin(requested: Boolean, completedRevision: Int): Boolean {
            revision = completedRevision.takeIf { requested }
            return requested
        }

        fun observe(active: Boolean, completedRevision: Int): Boolean {
            val started = revision ?: return false
            if (!active && completedRevision != started) revision = null
            return revision != null
        }

        fun clear() { revision = null }
    }
}
