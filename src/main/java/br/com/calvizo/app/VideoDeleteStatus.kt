/*
 * Lists each outcome a single recording can get in a delete request.
 */
package br.com.calvizo.app

enum class VideoDeleteStatus {
    DELETED,
    ALREADY_ABSENT,
    PUBLISHING,
    FAILED,
    ACCOUNT_CHANGED,
    JOURNAL_UNCONFIRMED
}
