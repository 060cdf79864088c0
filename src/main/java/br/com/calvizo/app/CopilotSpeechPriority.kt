package br.com.calvizo.app

/** Larger rank wins. An equal-priority request replaces the current one. */
enum class CopilotSpeechPriority(val rank: Int) {
    /**
     * The gate compares rank values, not declaration order.
     */
    TRIP(0),
    PREVIEW(1),
    NOTICE(2),
    OFFER(3)
}
