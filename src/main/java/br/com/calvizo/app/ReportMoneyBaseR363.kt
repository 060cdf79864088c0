/*
 * Names four money bases: gross, net, unknown, and a mix.
 */
package br.com.calvizo.app

enum class ReportMoneyBaseR363 { GROSS, NET, UNKNOWN, MIXED }
