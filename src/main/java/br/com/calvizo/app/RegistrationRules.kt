/*
 * Validates registration fields: the password rules with their message, Brazilian phone
 * normalization to E.164, and the referral code format.
 */
package br.com.calvizo.app

object RegistrationRules {
    val fuels = listOf("flex", "gasolina", "etanol", "diesel", "gnv", "eletrico", "hibrido", "outro")
    fun validPassword(password: String) = password.length in 10..128 &&
        password.any(Char::isLetter) && password.any { it in '0'..'9' }

    // Composes in Brazilian E.164 format from 10-13 digits.
    fun phone(value: String): String? {
        // Example: "(11) 98765-4321" gives 11987654321, which has 11 digits and becomes
        // "+5511987654321". "+55 11 98765-4321" has 13 digits starting with 55, which are dropped,
        // so it gives the same result.
        if (!value.matches(Regex("[+0-9 ()-]{10,24}"))) return null
        val digits = value.filter(Char::isDigit)
        val local = when {
            digits.length in 10..11 -> digits
            digits.length in 12..13 && digits.startsWith("55") -> digits.drop(2)
            else -> return null
        }
        val area = local.first()
        // The first local digit is the start of the area code and may not be 0.
        return if (area in '1'..'9') "+55$local" else null
    }

    fun passwordError(password: String, confirmation: String): String? =
        when {
            !validPassword(password) -> "Use de 10 a 128 caracteres, com letras e números."
            password != confirmation -> "As senhas não conferem."
            else -> null
        }

    // Referral code is optional, but when filled, accepts only 32 hexadecimal characters.
    fun referral(value: String): String? =
        value.trim().uppercase().takeIf { it.isEmpty() || it.matches(Regex("[0-9A-F]{32}")) }
}
