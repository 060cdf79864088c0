/*
 * Normalizes a CPF through AccountIdentityRules, throwing IOException when that yields null.
 */
package br.com.calvizo.app

import java.io.IOException

object CpfRules {
    @Throws(IOException::class)
    fun normalize(value: String): String = AccountIdentityRules.normalizedCpf(value) ?: throw IOException("CPF inválido")
}
