/*
 * Lists the kinds of value a report can show.
 */
package br.com.calvizo.app

enum class ReportValueKindR363 { TEXT, MONEY, NUMBER, DATE, DATETIME, HOURS }
