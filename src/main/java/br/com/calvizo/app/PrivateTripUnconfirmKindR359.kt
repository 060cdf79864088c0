/*
 * Three kinds of unconfirm request, stored as the kind of PrivateTripUnconfirmR359.
 */
package br.com.calvizo.app

internal enum class PrivateTripUnconfirmKindR359 { ADVANCE, SETTLEMENT, SCHEDULE }
