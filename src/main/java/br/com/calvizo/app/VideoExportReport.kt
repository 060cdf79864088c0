/*
 * Counts saved and failed exports and flags whether the account changed.
 */
package br.com.calvizo.app

data class VideoExportReport(val saved: Int, val failed: Int, val accountChanged: Boolean)
