/*
 * Enumerates seven feedback kinds, including paired favorite and block toggles.
 */
package br.com.calvizo.app

enum class ZonesFeedbackKindR363 { CONSIDER, IGNORE, LESS_ALERTS, FAVORITE, UNFAVORITE, BLOCK, UNBLOCK }
