/*
 * Kinds of vehicle payment period: monthly, annual or a schedule.
 */
package br.com.calvizo.app

enum class VehiclePaymentPeriod { MONTHLY, ANNUAL, SCHEDULE }
