/*
 * Filter categories that a wallet row can carry in its filters set.
 */
package br.com.calvizo.app

enum class UnifiedWalletFilterR342 { ALL, ACCEPTED, DECLINED, EXPIRED, CANCELLED, UNRESOLVED, RECEIVED }
