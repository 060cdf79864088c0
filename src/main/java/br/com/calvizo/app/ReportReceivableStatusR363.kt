/*
 * Lists the statuses a report receivable can take.
 */
package br.com.calvizo.app

enum class ReportReceivableStatusR363 { EXPECTED, RECEIVED, PARTIAL, OVERDUE, REFUNDED, UNKNOWN }
