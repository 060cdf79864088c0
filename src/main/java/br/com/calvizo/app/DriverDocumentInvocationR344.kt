/*
 * Pairs a document and its owner with a callback checking permission.
 */
package br.com.calvizo.app

data class DriverDocumentInvocationR344(
    val owner: String,
    val document: DriverDocumentR344,
    val allowed: () -> Boolean
)
