/*
 * Cost categories that a rental can list as covered.
 */
package br.com.calvizo.app

enum class RentalCoveredCost {
    IPVA,
    INSURANCE,
    LICENSING,
    PREVENTIVE,
    CORRECTIVE,
    TIRES,
    REPAIRS
}
