package br.com.calvizo.app

// Regras puras do fluxo de autenticação.
object AuthPolicy {
    const val ADMIN_EMAIL = "admin@empresa.example"

    /**
     * matches needs the whole string to be exactly six ASCII digits.
     */
    fun validCode(code: String) = code.matches(Regex("[0-9]{6}"))
    /**
     * The upper bound of 10 matches the cap in emailCodeInput.
     */
    fun validEmailCode(code: String) = code.matches(Regex("[0-9]{6,10}"))
    // Mantém só os dígitos e limita a 10.
    fun emailCodeInput(value: String) = value.filter { it in '0'..'9' }.take(10)
    fun validEmail(email: String) = email.length <= 254 &&
        email.matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))
    /**
     * There is no trimming, so surrounding spaces fail the match.
     */
    fun adminCandidate(email: String) = email.equals(ADMIN_EMAIL, ignoreCase = true)
}
