/*
 * Snapshot of a workday record before a correction, stamped with correctedAt.
 */
package br.com.calvizo.app

data class WorkdayRevision(val correctedAt: Long, val before: WorkdayRecord)
