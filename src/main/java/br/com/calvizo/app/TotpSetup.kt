/*
 * Pairs a TOTP enrollment id with its shared secret.
 */
package br.com.calvizo.app

data class TotpSetup(val id: String, val secret: String)
