/*
 * Lists the three kinds a tracked interval can have: work, wait or pause.
 */
package br.com.calvizo.app

enum class ZonesIntervalKindR363 { WORK, WAIT, PAUSE }
