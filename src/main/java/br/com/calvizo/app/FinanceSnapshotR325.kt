/*
 * Pairs the finance and recovery texts, where null means the key is absent.
 */
package br.com.calvizo.app

data class FinanceSnapshotR325(val finance: String?, val recovery: String?)
