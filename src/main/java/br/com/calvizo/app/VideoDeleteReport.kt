/*
 * Summarizes per-recording delete outcomes as counts of deleted, already absent, and all remaining
 * statuses.
 */
package br.com.calvizo.app

data class VideoDeleteReport(val items: List<VideoDeleteItem>) {
    val deleted: Int get() = items.count { it.status == VideoDeleteStatus.DELETED }
    val absent: Int get() = items.count { it.status == VideoDeleteStatus.ALREADY_ABSENT }
    val unresolved: Int get() = items.size - deleted - absent
}
