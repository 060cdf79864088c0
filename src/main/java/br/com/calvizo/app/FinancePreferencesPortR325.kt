/*
 * Stores the snapshot as two SharedPreferences strings: the scope key and a derived recovery key.
 * compareAndCommit rereads under the prefs lock, writes only when the stored pair equals expected,
 * removes keys set to null, and returns commit's result.
 */
package br.com.calvizo.app

import android.content.SharedPreferences

internal class FinancePreferencesPortR325(
    private val prefs: SharedPreferences,
    override val scope: String
) : FinancePortR325 {
    private val recovery = "${scope}_recovery"

    override fun read(): FinanceSnapshotR325 = synchronized(prefs) {
        FinanceSnapshotR325(prefs.getString(scope, null), prefs.getString(recovery, null))
    }

    override fun compareAndCommit(expected: FinanceSnapshotR325, next: FinanceSnapshotR325): Boolean =
        synchronized(prefs) {
            if (read() != expected) return@synchronized false
            val editor = prefs.edit()
            if (next.finance == null) editor.remove(scope) else editor.putString(scope, next.finance)
            if (next.recovery == null) editor.remove(recovery) else editor.putString(recovery, next.recovery)
            editor.commit()
        }
}
