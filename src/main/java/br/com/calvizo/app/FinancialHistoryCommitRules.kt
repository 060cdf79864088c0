/*
 * Runs a commit that counts exceptions as failure and, when it fails, runs a compensation whose
 * result and errors are ignored.
 */
package br.com.calvizo.app

object FinancialHistoryCommitRules {
    fun writeWithCompensation(commit: () -> Boolean, compensate: () -> Boolean): Boolean {
        val committed = try { commit() } catch (e: Exception) { false }
        if (committed) return true
        try { compensate() } catch (e: Exception) { }
        return false
    }
}
