/*
 * Lists the three output actions: print, CSV export and Excel.
 */
package br.com.calvizo.app

enum class DriverDocumentActionR361 { PRINT, CSV, EXCEL }
