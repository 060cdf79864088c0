/*
 * Validates a driver sign-up form, returning the first failing field's message or null when every
 * field passes.
 */
package br.com.calvizo.app

data class DriverRegistration(val fullName: String, val whatsapp: String, val vehicleModel: String, val vehicleYear: String, val fuel: String, val cpf: String) {
    fun error(): String? = when {
        fullName.trim().length !in 2..120 -> "Informe seu nome completo."
        RegistrationRules.phone(whatsapp) == null -> "Informe um celular brasileiro com DDD."
        vehicleModel.trim().length !in 1..100 -> "Informe o modelo do veículo."
        // A non-numeric year becomes null, which is outside the range, so "abc" fails here just as
        // 1949 does.
        vehicleYear.toIntOrNull() !in 1950..2100 -> "Informe o ano do veículo entre 1950 e 2100."
        fuel !in RegistrationRules.fuels -> "Selecione o combustível."
        AccountIdentityRules.normalizedCpf(cpf) == null -> "Confira os dígitos do CPF."
        else -> null
    }
}
