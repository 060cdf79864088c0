/*
 * Outcome of an alert check: whether it is allowed, plus reason codes.
 */
package br.com.calvizo.app

data class ZonesAlertDecisionR363(
    val allowed: Boolean,
    val reasonCodes: List<String>,
)
