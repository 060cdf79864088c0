/*
 * Enumerates four auth inspection states: CHECKING, VERIFIED, SIGN_IN, RETRY, in that order.
 */
package br.com.calvizo.app

enum class AuthInspectionState { CHECKING, VERIFIED, SIGN_IN, RETRY }
