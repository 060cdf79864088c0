/*
 * Records one finance row change and turns it into a JSON journal string whose committed flag
 * comes from the caller.
 */
package br.com.calvizo.app

import org.json.JSONObject

data class FinanceAttemptR325(
    val scope: String,
    val operationId: String,
    val rowId: String,
    val tab: String,
    val index: Int?,
    val fields: FinanceFieldsR325,
    val before: String?,
    val after: String,
    /** Set by the finance form when a save of this attempt could not be confirmed; never journaled. */
    val operationUnknown: Boolean = false,
) {
    /**
     * Writes schema 1 and puts JSONObject.NULL for a missing index or before, so both keys stay in
     * the output instead of being dropped.
     */
    fun journal(committed: Boolean): String = JSONObject()
        .put("schema", 1)
        .put("scope", scope).put("operationId", operationId).put("rowId", rowId).put("tab", tab)
        .put("index", index ?: JSONObject.NULL)
        .put("fields", JSONObject()
            .put("title", fields.title).put("amount", fields.amount)
            .put("date", fields.date).put("kind", fields.kind))
        .put("before", before ?: JSONObject.NULL)
        .put("after", after).put("committed", committed).toString()
}
