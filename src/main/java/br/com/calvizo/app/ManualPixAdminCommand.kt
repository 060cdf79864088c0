/*
 * Admin action and payload; toString shows the action but hides the payload.
 */
package br.com.calvizo.app

data class ManualPixAdminCommand(val action: String, val payload: String) {
    override fun toString(): String = "ManualPixAdminCommand(action=$action, payload=<redacted>)"
}
