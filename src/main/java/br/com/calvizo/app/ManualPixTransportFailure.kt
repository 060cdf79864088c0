/*
 * Exception that carries an integer status and sets no message or cause.
 */
package br.com.calvizo.app

class ManualPixTransportFailure(val status: Int) : Exception()
