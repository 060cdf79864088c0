/*
 * Parses a server JSON quote into a ManualPixQuote and hands that quote's Pix data to other apps
 * by copying a BR Code, opening an email draft, or opening a WhatsApp link. Parsing throws
 * IllegalArgumentException with one message on any mismatch. The three outward actions return
 * false instead of throwing. Each action checks the caller's isCurrent callback once at entry and
 * again just before the side effect, so a quote that has gone stale in between is not acted on.
 */
package br.com.calvizo.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import org.json.JSONObject

internal object ManualPixBridge {
  /**
   * The account key comes from the caller and is never read from the JSON. Integers are accepted
   * only as Int or Long, so a string "5" or a double 5.0 is rejected.
   */
  fun quoteFromServer(data: JSONObject, authenticatedAccountKey: String): ManualPixQuote {
    val beneficiary = data.optJSONObject("beneficiary")
      ?: throw IllegalArgumentException("Invalid manual Pix quote")

    fun quoteText(parent: JSONObject, key: String): String =
      parent.opt(key) as? String ?: throw IllegalArgumentException("Invalid manual Pix quote")

    fun quoteInteger(parent: JSONObject, key: String): Long = when (val number = parent.opt(key)) {
      is Int -> number.toLong()
      is Long -> number
      else -> throw IllegalArgumentException("Invalid manual Pix quote")
    }

    val plan = quoteInteger(data, "months")
    val activationHours = quoteInteger(data, "activation_hours")
    // Months must fit in an Int because months is later narrowed with toInt; activation_hours must
    // be exactly 12.
    if (plan !in 1L..Int.MAX_VALUE || activationHours != 12L) {
      throw IllegalArgumentException("Invalid manual Pix quote")
    }
    if (quoteText(beneficiary, "state") != "SP") {
      throw IllegalArgumentException("Invalid manual Pix quote")
    }
    // A missing "hidden" flag rejects the quote.
    val hidden = data.opt("hidden") as? Boolean ?: throw IllegalArgumentException("Invalid manual Pix quote")
    val originalAmount = quoteInteger(data, "amount_cents")
    val status = quoteText(data, "status")
    val financialKeys = listOf("refunded_cents", "corrected_cents", "net_cents")
    // The three financial fields come all or none; for example, only refunded_cents present gives
    // a count of 1 and the quote is rejected.
    val financialFieldsPresent = financialKeys.count(data::has)
    if (financialFieldsPresent != 0 && financialFieldsPresent != 3) {
      throw IllegalArgumentException("Invalid manual Pix quote")
    }
    // Without the financial trio, only the DRAFT, REVIEW and APPROVED statuses are accepted.
    if (financialFieldsPresent != 3 && status !in setOf("DRAFT", "REVIEW", "APPROVED")) {
      throw IllegalArgumentException("Invalid manual Pix quote")
    }

    val quote = ManualPixQuote(
      quoteId = quoteText(data, "quote_id"),
      accountKey = authenticatedAccountKey,
      plan = quoteText(data, "plan"),
      months = plan.toInt(),
      amountCents = originalAmount,
      currency = quoteText(data, "currency"),
      status = status,
      txid = quoteText(data, "txid"),
      expiresAt = quoteText(data, "expires_at"),
      serverTime = quoteText(data, "server_time"),
      hidden = hidden,
      beneficiary = ManualPixBeneficiary(
        name = quoteText(beneficiary, "name"),
        city = quoteText(beneficiary, "city"),
        pixKey = quoteText(beneficiary, "pix_key"),
        whatsapp = quoteText(beneficiary, "whatsapp")
      ),
      refundedCents = if (financialFieldsPresent == 3) quoteInteger(data, "refunded_cents") else 0L,
      correctedCents = if (financialFieldsPresent == 3) quoteInteger(data, "corrected_cents") else 0L,
      netCents = when {
        financialFieldsPresent == 3 -> quoteInteger(data, "net_cents")
        // Without server figures, an APPROVED quote nets its full amount (amount_cents 1990 gives
        // netCents 1990), while DRAFT and REVIEW net 0.
        status == "APPROVED" -> originalAmount
        else -> 0L
      }
    )
    // ManualPixRules.valid applies the final cross-field validation after all shape checks pass.
    if (!ManualPixRules.valid(quote)) throw IllegalArgumentException("Invalid manual Pix quote")
    return quote
  }

  /**
   * An exception thrown by isCurrent counts as not current.
   */
  private fun current(isCurrent: () -> Boolean): Boolean = runCatching(isCurrent).getOrDefault(false)

  // `isCurrent` is checked again right before touching the clipboard or starting an activity.
  fun copyPix(
    context: Context,
    quote: ManualPixQuote,
    activeAccountKey: String,
    serverNow: Long?,
    isCurrent: () -> Boolean
  ): Boolean {
    if (!current(isCurrent)) return false
    // A null BR Code from ManualPixRules ends the copy with false.
    val code = ManualPixRules.brCode(quote, activeAccountKey, serverNow) ?: return false
    return try {
      val clip = ClipData.newPlainText("Pix Copia e Cola", code)
      if (Build.VERSION.SDK_INT >= 33) {
        // On Android 13+ the clip is marked sensitive so the system hides it from clipboard previews.
        clip.description.extras = PersistableBundle().apply {
          putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
      }
      // getSystemService can return null, which is treated as failure.
      val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return false
      if (!current(isCurrent)) return false
      clipboard.setPrimaryClip(clip)
      true
    } catch (e: Exception) {
      false
    }
  }

  fun openEmail(
    context: Context,
    quote: ManualPixQuote,
    activeAccountKey: String,
    isCurrent: () -> Boolean,
    english: Boolean = false
  ): Boolean {
    if (!current(isCurrent)) return false
    // emailUri also receives isCurrent, so building the URI can itself be cut short.
    val url = ManualPixRules.emailUri(quote, activeAccountKey, english, isCurrent) ?: return false
    val uri = Uri.parse(url)
    // Revalidate the final mailto target before handing it to another application.
    if (
      uri.scheme != "mailto" ||
      uri.schemeSpecificPart?.substringBefore('?') != "support@company.example" ||
      uri.fragment != null
    ) {
      return false
    }
    return try {
      val intent = Intent(Intent.ACTION_SENDTO, uri)
      // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
      if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      if (!current(isCurrent)) return false
      context.startActivity(intent)
      true
    } catch (e: Exception) {
      false
    }
  }

  fun openWhatsApp(
    context: Context,
    quote: ManualPixQuote,
    activeAccountKey: String,
    isCurrent: () -> Boolean,
    english: Boolean = false
  ): Boolean {
    if (!current(isCurrent)) return false
    val url = ManualPixRules.whatsappUrl(quote, activeAccountKey, english) ?: return false
    val uri = Uri.parse(url)
    // Only the exact expected WhatsApp URL is opened.
    if (
      uri.scheme != "https" ||
      uri.host != "wa.me" ||
      uri.path != "/5500000000000" ||
      uri.fragment != null
    ) {
      return false
    }
    return try {
      // CATEGORY_BROWSABLE limits resolution to handlers that accept links opened from a browser.
      val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
      if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      if (!current(isCurrent)) return false
      context.startActivity(intent)
      true
    } catch (e: Exception) {
      false
    }
  }
}
