/*
 * Labels which of three kinds of source a cost setup came from.
 */
package br.com.calvizo.app

enum class CostSource {
    MANUAL,
    GUIDED,
    LEGACY
}
