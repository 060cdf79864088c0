package br.com.calvizo.app

/* Tracks the current session token; only the holder of that token can end it. */
class RecordingSessionOwner {
    private var current: Any? = null

    fun begin(): Any = Any().also { current = it }

    /**
     * Identity comparison: a token from an earlier begin() never matches after a new session
     * starts.
     */
    fun owns(session: Any?): Boolean = session != null && current === session

    fun end(session: Any?): Boolean {
        if (!owns(session)) return false
        current = null
        return true
    }
}
