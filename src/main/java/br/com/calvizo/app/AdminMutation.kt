package br.com.calvizo.app

/**
 * Only toString hides payload; equals, hashCode and copy still use it.
 */
data class AdminMutation(
    val title: String,
    val description: String,
    val rpc: String,
    val payload: String
) {
    // Keeps the payload out of logs and debug output.
    override fun toString(): String = "AdminMutation(title=$title, rpc=$rpc, payload=REDACTED)"
}
