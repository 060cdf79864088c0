/*
 * Five session states, with no behaviour or transitions defined alongside them.
 */
package br.com.calvizo.app

enum class PrivateTripSession { CHECKING, VERIFIED, GUEST, EXPIRED, RETRY }
