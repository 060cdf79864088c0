/*
 * Bundles report services with a stale count and accompanying notes.
 */
package br.com.calvizo.app

data class ReportFactApplicationR363(val services: List<ReportServiceR363>, val staleCount: Int, val notes: List<String>)
