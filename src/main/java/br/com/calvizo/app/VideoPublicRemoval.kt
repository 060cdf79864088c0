/*
 * Possible outcomes of removing a public video copy.
 */
package br.com.calvizo.app

enum class VideoPublicRemoval { REMOVED, ABSENT, FAILED }
