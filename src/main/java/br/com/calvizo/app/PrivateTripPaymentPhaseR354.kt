/*
 * Lists the two payment phases, ADVANCE and SETTLEMENT, in declaration order.
 */
package br.com.calvizo.app

enum class PrivateTripPaymentPhaseR354 { ADVANCE, SETTLEMENT }
