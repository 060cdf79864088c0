/*
 * Exception whose message is safeMessage; status defaults to 0 when omitted.
 */
package br.com.calvizo.app

class AuthFailure(
    val safeMessage: String,
    val status: Int = 0,
    val serviceCode: String = ""
) : Exception(safeMessage)
