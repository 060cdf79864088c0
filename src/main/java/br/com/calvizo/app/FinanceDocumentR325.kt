package br.com.calvizo.app

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored finance document: one JSON object whose tabs (entries, recurring, goals) are arrays of
 * rows with id, title, amount, date and kind. Amounts are kept in cents; older rows hold a decimal.
 */
object FinanceDocumentR325 {
    val tabs = setOf("entries", "recurring", "goals")

    /** Throws when the text is not a finance object or a tab is not an array. */
    fun document(raw: String?): JSONObject {
        val document = if (raw == null) JSONObject() else JSONObject(raw)
        tabs.forEach { tab -> if (document.has(tab)) document.getJSONArray(tab) }
        return document
    }

    fun amount(item: JSONObject): FinanceMoneyR325.Display =
        if (item.has("amountCents")) FinanceMoneyR325.exact(item.optString("amountCents"))
        else FinanceMoneyR325.legacy(item.optString("amount"))

    fun editAmount(item: JSONObject, english: Boolean): String =
        amount(item).cents?.let { FinanceMoneyR325.input(it, english) } ?: item.optString("amount")

    /**
     * Builds the attempt that adds a row to the tab, or replaces the row at editing (its other
     * keys kept). Throws on a blank title, an invalid amount or date, or an index out of range.
     */
    fun prepare(scope: String, raw: String?, tab: String, editing: Int?, fields: FinanceFieldsR325, rowId: String, operationId: String): FinanceAttemptR325 {
        require(tab in tabs && fields.title.isNotBlank() && fields.kind in setOf("expense", "income"))
        val cents = requireNotNull(FinanceMoneyR325.parse(fields.amount).cents)
        LocalDate.parse(fields.date)
        val document = document(raw)
        val array = document.optJSONArray(tab) ?: JSONArray()
        require(editing == null || editing in 0 until array.length())
        val row = (editing?.let { JSONObject(array.getJSONObject(it).toString()) } ?: JSONObject().put("id", rowId))
            .put("title", fields.title.trim())
            .put("amount", FinanceMoneyR325.storedAmount(cents).toPlainString())
            .put("amountCents", cents.toString())
            .put("date", fields.date)
            .put("kind", if (tab == "entries") fields.kind else "expense")
        val next = JSONArray()
        for (index in 0 until array.length()) next.put(if (index == editing) row else array.get(index))
        if (editing == null) next.put(row)
        val after = JSONObject(document.toString()).put(tab, next).toString()
        return FinanceAttemptR325(scope, operationId, rowId, tab, editing, fields, raw, after)
    }

    /** Reads a recovery journal written by FinanceAttemptR325.journal: the attempt and whether it was committed. */
    fun journal(encoded: String, scope: String): Pair<FinanceAttemptR325, Boolean> {
        val item = JSONObject(encoded)
        require(item.getInt("schema") == 1 && item.getString("scope") == scope)
        val fields = item.getJSONObject("fields")
        val attempt = FinanceAttemptR325(
            scope = scope,
            operationId = item.getString("operationId"),
            rowId = item.getString("rowId"),
            tab = item.getString("tab"),
            index = if (item.isNull("index")) null else item.getInt("index"),
            fields = FinanceFieldsR325(fields.getString("title"), fields.getString("amount"), fields.getString("date"), fields.getString("kind")),
            before = if (item.isNull("before")) null else item.getString("before"),
            after = item.getString("after"),
        )
        return attempt to item.getBoolean("committed")
    }
}
