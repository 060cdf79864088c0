/*
 * Loads the current legal bundle with the user's past receipts, and records an acceptance, through
 * an injected transport. Each RPC goes through call, which throws AuthFailure with 403 unless the
 * response owner is a UUID matching any expected owner. load fetches the bundle first, then pins
 * the receipts request to that owner; accept reuses the snapshot's owner. Malformed data fails
 * through require (IllegalArgumentException) or org.json's JSONException.
 */
package br.com.calvizo.app

import org.json.JSONArray
import org.json.JSONObject

class LegalRepository(private val transport: LegalTransport) {
    /**
     * Adapts AuthRepository.legalRequest into a transport through the fun interface lambda.
     */
    constructor(auth: AuthRepository) : this(
        LegalTransport { rpc, body, expected -> auth.legalRequest(rpc, body, expected) },
    )

    private fun call(rpc: String, body: JSONObject = JSONObject(), expected: String? = null): LegalResponse =
        transport.request(rpc, body, expected).also {
            // With expected null, as in load's first call, only the UUID shape is checked.
            if (!LegalReceiptRules.uuid(it.owner) || expected != null && expected != it.owner) throw AuthFailure("A sessão mudou. Reabra os documentos.", 403)
        }

    fun load(): LegalSnapshot {
        val first = call("drivemax_legal_current")
        val data = first.data
        val available = data.getBoolean("available")
        // An unavailable bundle yields null, so accept cannot proceed later.
        val bundle = if (!available) null else LegalBundle(
            data.getString("bundle_id"), data.getString("version"), data.getString("bundle_hash"),
            documents(data.getJSONArray("documents"), true), data.getBoolean("accepted"),
        ).apply { require(LegalReceiptRules.uuid(id) && version.length in 1..64 && LegalReceiptRules.hash(hash)) }
        // Passing first.owner makes the session-changed check fail if the user switched between
        // calls.
        val history = call("drivemax_legal_receipts", expected = first.owner).data.getJSONArray("receipts")
        // More than 20 receipts is rejected.
        require(history.length() <= 20)
        return LegalSnapshot(first.owner, bundle, (0 until history.length()).map { receipt(history.getJSONObject(it)) })
    }

    fun accept(snapshot: LegalSnapshot, request: String, terms: Boolean, privacy: Boolean): LegalReceipt {
        val bundle = requireNotNull(snapshot.bundle)
        // Both consents must be true and the request id a UUID.
        require(LegalReceiptRules.uuid(request) && terms && privacy)
        val body = JSONObject().put("p_request", request).put("p_bundle", bundle.id)
            .put("p_hash", bundle.hash).put("p_terms", terms).put("p_privacy", privacy)
        // The returned receipt must match this bundle per LegalReceiptRules.matches.
        return receipt(call("drivemax_legal_accept", body, snapshot.owner).data).also { require(LegalReceiptRules.matches(it, bundle)) }
    }

    private fun documents(items: JSONArray, full: Boolean): List<LegalDocument> {
        // Exactly two documents are accepted.
        require(items.length() == 2)
        val list = (0 until items.length()).map { items.getJSONObject(it).run {
            // Receipt documents (full false) carry empty content.
            LegalDocument(getString("id"), getString("title"), getString("version"), getString("sha256"), if (full) getString("content") else "")
        } }
        require(LegalReceiptRules.documents(list, full))
        return list
    }

    private fun receipt(data: JSONObject): LegalReceipt {
        // Rejects receipts lacking either consent flag.
        require(data.getBoolean("terms_accepted") && data.getBoolean("privacy_acknowledged"))
        return LegalReceipt(data.getString("receipt_id"), data.getString("bundle_id"), data.getString("bundle_hash"), data.getString("accepted_at"), documents(data.getJSONArray("documents"), false)).also { require(LegalReceiptRules.valid(it)) }
    }
}
