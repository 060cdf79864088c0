/*
 * Builds and checks the body of a purchase history query, then validates the server's reply field
 * by field into a PlayPurchaseHistoryPage, and maps plan and state codes to Portuguese or English
 * labels. `validateRequest` re-checks an already built body by calling `request`, so both share
 * the same paging and user id limits. `read` compares the reply against the owner and the paging
 * that were asked for, then checks every row. Any mismatch throws AuthFailure, with status 403
 * when ownership is wrong. `selected` only returns an item while the selection and the page belong
 * to the same owner.
 */
package br.com.calvizo.app

import java.time.Instant
import org.json.JSONObject

object PlayPurchaseHistoryRules {
  /**
   * `matches` needs the whole string to fit, so only a bare hyphenated 8-4-4-4-12 hex id passes,
   * in either letter case.
   */
  private val uuid = Regex(
    "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
  )

  /**
   * A row whose state is not in this set is rejected by `read`.
   */
  val states = setOf(
    "ACTIVE",
    "PENDING",
    "CANCELED",
    "EXPIRED",
    "REVOKED",
    "SUPERSEDED",
  )

  fun validId(value: String): Boolean = uuid.matches(value)

  fun request(
    limit: Int,
    offset: Int,
    administrator: Boolean,
    userId: String?,
  ): JSONObject {
    // Limit must be 1..50 and offset 0..10,000, otherwise `require` throws
    // IllegalArgumentException.
    require(limit in 1..50 && offset in 0..10_000)
    // Only administrators may filter by user, and the id must be a UUID.
    require(userId == null || (administrator && validId(userId)))
    return JSONObject()
      .put("p_limit", limit)
      .put("p_offset", offset)
      .also { if (administrator && userId != null) it.put("p_user_id", userId) }
  }

  fun validateRequest(body: JSONObject, administrator: Boolean) {
    val allowed = if (administrator) {
      setOf("p_limit", "p_offset", "p_user_id")
    } else {
      setOf("p_limit", "p_offset")
    }
    // A `p_user_id` key sent by a non-administrator fails here, before any value is read.
    require(body.keys().asSequence().all { it in allowed })
    val limit = body.getInt("p_limit")
    val offset = body.getInt("p_offset")
    // Comparing string forms rejects numbers that `getInt` would truncate; for example 5.5 or 5.0
    // reads as 5 but prints differently.
    require(body.opt("p_limit").toString() == limit.toString())
    require(body.opt("p_offset").toString() == offset.toString())
    // The call is made only for its checks on ranges and user id. A JSON null `p_user_id` counts
    // as absent.
    request(
      limit = limit,
      offset = offset,
      administrator = administrator,
      userId = body.takeUnless { it.isNull("p_user_id") }?.getString("p_user_id"),
    )
  }

  /**
   * Returning Nothing lets this be used on the right side of `?:` and inside expressions.
   */
  private fun invalid(): Nothing =
    throw AuthFailure(
      "Não foi possível conferir suas compras. Atualize e tente novamente."
    )

  fun read(
    data: JSONObject,
    owner: String,
    administrator: Boolean,
    requestedLimit: Int,
    requestedOffset: Int,
    userId: String?,
  ): PlayPurchaseHistoryPage {
    if (!validId(owner) || data.optString("user_id") != owner) {
      throw AuthFailure("A sessão mudou. Reabra suas compras.", status = 403)
    }
    val serverTime = runCatching { Instant.parse(data.getString("server_time")).toEpochMilli() }
      .getOrElse { invalid() }
    // The reply must echo the paging that was asked for; a missing field reads as -1.
    if (
      data.optInt("limit", -1) != requestedLimit ||
      data.optInt("offset", -1) != requestedOffset
    ) invalid()
    // Accepts a number or a numeric string, and rejects negative values.
    val total = data.opt("total")?.toString()?.toLongOrNull()
      ?.takeIf { it >= 0L } ?: invalid()
    val rows = data.optJSONArray("items") ?: invalid()
    if (rows.length() > requestedLimit || rows.length() > total) invalid()

    val parsed = buildList(rows.length()) {
      for (index in 0 until rows.length()) {
        val row = rows.optJSONObject(index) ?: invalid()
        val id = row.readText("id")?.takeIf(::validId) ?: invalid()
        if (row.optString("provider") != "google_play") invalid()
        // An absent user id is allowed here, but non-administrators then fail the next check.
        val rowUserId = row.readText("user_id")?.also { if (!validId(it)) invalid() }
        // When the condition is false, the lambda throws AuthFailure before `require` builds its
        // own exception.
        require(administrator || rowUserId == owner) {
          throw AuthFailure(
            "A sessão mudou. Reabra suas compras.",
            status = 403,
          )
        }
        require(userId == null || rowUserId == userId) {
          throw AuthFailure(
            "A sessão mudou. Reabra suas compras.",
            status = 403,
          )
        }
        val state = row.readText("state")?.takeIf { it in states } ?: invalid()
        // An absent plan becomes null, while a plan that is present but unknown is rejected.
        val plan = row.readText("plan")?.takeIf { planId ->
          PlayBillingRules.plans.any { it.id == planId }
        } ?: row.readText("plan")?.let { invalid() }
        val verified = row.readFlag("verified")
        val accessActive = row.readFlag("access_active")
        val startsAt = row.readDate("starts_at")
        val expiresAt = row.readDate("expires_at")
        if (
          startsAt != null &&
          expiresAt != null &&
          Instant.parse(expiresAt).isBefore(Instant.parse(startsAt))
        ) invalid()
        // An active row needs a user, verification, an ACTIVE or CANCELED state, and `startsAt <=
        // serverTime < expiresAt`. For example, a row expiring at 11:00 with the server at 11:00
        // is rejected.
        if (
          accessActive && (
            rowUserId == null ||
              !verified ||
              state !in setOf("ACTIVE", "CANCELED") ||
              startsAt == null ||
              Instant.parse(startsAt).toEpochMilli() > serverTime ||
              expiresAt == null ||
              Instant.parse(expiresAt).toEpochMilli() <= serverTime
            )
        ) invalid()
        val testPurchase = when (val raw = row.opt("test_purchase")) {
          null, JSONObject.NULL -> null
          is Boolean -> raw
          else -> invalid()
        }
        // Non-administrators always get a null environment, whatever the row holds.
        val environment = if (administrator) {
          row.readText("environment")?.also {
            if (it !in setOf("production", "test")) invalid()
          }
        } else null
        // When both values are present, the environment and the test flag must agree.
        if (
          (environment == "test" && testPurchase == false) ||
          (environment == "production" && testPurchase == true)
        ) invalid()
        val reconciled = row.opt("financial_reconciled")
        // Only a Boolean false passes; absent, null or true is rejected.
        if (reconciled != false) invalid()
        add(
          PlayPurchaseHistoryItem(
            id = id,
            userId = rowUserId,
            plan = plan,
            state = state,
            createdAt = row.readDate("created_at"),
            startsAt = startsAt,
            expiresAt = expiresAt,
            reference = row.readText("reference"),
            verified = verified,
            accessActive = accessActive,
            lastVerifiedAt = row.readDate("last_verified_at"),
            testPurchase = testPurchase,
            environment = environment,
          )
        )
      }
    }
    if (parsed.distinctBy(PlayPurchaseHistoryItem::id).size != parsed.size) {
      invalid()
    }
    // With offset 0, limit 50 and total 120, only 50 is accepted; with total 50, any value is
    // rejected.
    val nextOffset = when (val raw = data.opt("next_offset")) {
      null, JSONObject.NULL -> null
      else -> raw.toString().toIntOrNull()?.takeIf {
        it == requestedOffset + requestedLimit &&
          it <= 10_000 &&
          it < total
      } ?: invalid()
    }
    val truncated = when (val raw = data.opt("truncated")) {
      null, JSONObject.NULL -> false
      is Boolean -> raw
      else -> invalid()
    }
    // A truncated page must not also offer a next offset.
    if (
      (truncated && nextOffset != null)
    ) invalid()
    return PlayPurchaseHistoryPage(
      owner = owner,
      serverTime = serverTime,
      items = parsed,
      total = total,
      offset = requestedOffset,
      limit = requestedLimit,
      nextOffset = nextOffset,
      truncated = truncated,
    )
  }

  // Rejects non-string values, over-long text and control characters; blank or "null" reads as absent.
  private fun JSONObject.readText(key: String, max: Int = 200): String? {
    val value = when (val raw = opt(key)) {
      null, JSONObject.NULL -> return null
      is String -> raw
      else -> invalid()
    }
    // Length and control-character checks run before the blank test, so a long run of spaces still
    // fails.
    if (value.length > max || value.any { it < ' ' }) invalid()
    return value.takeIf { it.isNotBlank() && it != "null" }
  }

  /**
   * The original text is kept, and parsing only confirms it is an ISO-8601 instant.
   */
  private fun JSONObject.readDate(key: String): String? =
    readText(key, max = 80)?.also { runCatching { Instant.parse(it) }.getOrElse { invalid() } }

  /**
   * A missing or non-Boolean flag is rejected instead of defaulting to false.
   */
  private fun JSONObject.readFlag(key: String): Boolean =
    opt(key) as? Boolean ?: invalid()

  fun selected(
    selection: PlayPurchaseHistorySelection?,
    owner: String?,
    page: PlayPurchaseHistoryPage?,
  ): PlayPurchaseHistoryItem? {
    if (selection == null || owner == null || page == null) return null
    if (selection.owner != owner || page.owner != owner) return null
    // `singleOrNull` returns null for zero matches and also for more than one.
    return page.items.singleOrNull { it.id == selection.id }
  }

  /**
   * A null or unknown plan gets the "not recorded" label.
   */
  fun planLabel(plan: String?, english: Boolean): String = when (plan) {
    "premium_monthly" -> if (english) "Monthly Premium" else "Premium mensal"
    "premium_semiannual" -> if (english) "6-month Premium" else "Premium de 6 meses"
    "premium_annual" -> if (english) "12-month Premium" else "Premium de 12 meses"
    else -> if (english) "Plan not recorded" else "Plano não informado"
  }

  fun stateLabel(state: String, english: Boolean): String = when (state) {
    "ACTIVE" -> if (english) "Active" else "Ativa"
    "PENDING" -> if (english) "Pending" else "Pendente"
    "CANCELED" -> if (english) "Canceled" else "Cancelada"
    "EXPIRED" -> if (english) "Expired" else "Expirada"
    "REVOKED" -> if (english) "Revoked" else "Revogada"
    "SUPERSEDED" -> if (english) "Replaced" else "Substituída"
    else -> if (english) "Status not recorded" else "Situação não informada"
  }
}
