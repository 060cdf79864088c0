/*
 * Holds a beneficiary's name, city, Pix key and WhatsApp contact.
 */
package br.com.calvizo.app

data class ManualPixBeneficiary(
    val name: String,
    val city: String,
    val pixKey: String,
    val whatsapp: String,
)
