/*
 * Lists the access states a private-trip surface can show.
 */
package br.com.calvizo.app

enum class PrivateTripAccess { LOADING, READY, GUEST, EXPIRED, BLOCKED, RETRY }
