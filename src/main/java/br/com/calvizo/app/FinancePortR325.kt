/*
 * Storage contract: read a snapshot, then commit only if it is unchanged.
 */
package br.com.calvizo.app

interface FinancePortR325 {
    val scope: String
    fun read(): FinanceSnapshotR325
    fun compareAndCommit(expected: FinanceSnapshotR325, next: FinanceSnapshotR325): Boolean
}
