/*
 * Checks manual Pix quotes and turns them into what the screen shows: a display state, localized
 * labels and amounts, a Pix BR Code payload, and prefilled chat and email messages. valid checks a
 * quote's formats, its fixed beneficiary and whether its amounts fit its status. brCode,
 * whatsappText and emailText return null unless the quote passes valid and belongs to the active
 * account. Time comes from the server: serverNow adds locally elapsed milliseconds to the quote's
 * serverTime, and display compares that value with serverTime and expiresAt.
 */
package br.com.calvizo.app

import java.net.URLEncoder
import java.time.OffsetDateTime

object ManualPixRules {
  const val WHATSAPP: String = "5511900000000"
  const val RECEIPT_EMAIL: String = "contato@pix-receipts.example"
  const val RELEASE_COPY: String = "Liberação manual em até 12h após a comprovação do pagamento."

  const val BENEFICIARY_NAME: String = "MARIA EXEMPLO SOUZA"
  const val BENEFICIARY_CITY: String = "CAMPINAS"
  const val PIX_KEY: String = "+5511900000000"
  private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
  /**
   * valid requires the quote's months to equal this entry for its plan, so premium_semiannual must
   * carry 6.
   */
  private val plans = mapOf("premium_monthly" to 1, "premium_semiannual" to 6, "premium_annual" to 12)
  private val statuses = setOf(
      "DRAFT", "REVIEW", "LOST", "APPROVED", "PARTIALLY_REFUNDED", "REFUNDED", "CORRECTED",
  )

  enum class Display {
    PAYABLE,
    QUOTE_EXPIRED,
    REVIEW,
    LOST,
    APPROVED,
    PARTIALLY_REFUNDED,
    REFUNDED,
    CORRECTED,
    UNAVAILABLE
  }

  /**
   * Text must be 1 to 64 characters and parse as an ISO-8601 timestamp with an explicit offset.
   * Anything else yields null instead of throwing.
   */
  fun timestamp(value: String): Long? = if (value.length !in 1..64) null else {
    runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
  }

  /**
   * Every check must hold. financial runs last, so its range checks only see quotes whose other
   * fields are already well formed.
   */
  fun valid(q: ManualPixQuote): Boolean = uuid.matches(q.quoteId) &&
      Regex("[A-Za-z0-9_-]{1,128}").matches(q.accountKey) &&
      plans[q.plan] == q.months &&
      q.amountCents in 1L..999_999_999_999L &&
      q.currency == "BRL" && q.status in statuses &&
      Regex("[A-Za-z0-9]{1,25}").matches(q.txid) &&
      timestamp(q.expiresAt) != null && timestamp(q.serverTime) != null &&
      q.beneficiary == ManualPixBeneficiary(
          BENEFICIARY_NAME,
          BENEFICIARY_CITY,
          PIX_KEY,
          WHATSAPP,
      ) && financial(q)

  // Amounts must be consistent with the status of the quote.
  private fun financial(q: ManualPixQuote): Boolean {
    // Refunds can never exceed the amount, and corrections can only cover what was not refunded.
    if (q.refundedCents !in 0..q.amountCents) return false
    if (q.correctedCents !in 0..(q.amountCents - q.refundedCents)) return false
    if (q.netCents !in 0..q.amountCents) return false
    // Example: amount 10000 with 2500 refunded must have net 7500 as PARTIALLY_REFUNDED. As
    // CORRECTED, refunded 4000 needs corrected 6000 and net 0.
    return when (q.status) {
      "REVIEW", "LOST", "DRAFT" ->
          q.refundedCents == 0L && q.correctedCents == 0L && q.netCents == 0L
      "REFUNDED" ->
          q.refundedCents == q.amountCents && q.correctedCents == 0L && q.netCents == 0L
      "PARTIALLY_REFUNDED" ->
          q.refundedCents in 1 until q.amountCents &&
              q.correctedCents == 0L &&
              q.netCents == q.amountCents - q.refundedCents
      "CORRECTED" ->
          q.correctedCents > 0L &&
              q.refundedCents + q.correctedCents == q.amountCents &&
              q.netCents == 0L
      "APPROVED" ->
          q.refundedCents == 0L && q.correctedCents == 0L && q.netCents == q.amountCents
      else -> false
    }
  }

  /**
   * Status, the refunded, corrected and net amounts, hidden and serverTime may differ. Expiry is
   * compared as an instant, so the same moment written with different offsets counts as equal.
   */
  fun sameContract(a: ManualPixQuote, b: ManualPixQuote): Boolean = valid(a) && valid(b) &&
      a.quoteId == b.quoteId &&
      a.accountKey == b.accountKey &&
      a.plan == b.plan &&
      a.months == b.months &&
      a.amountCents == b.amountCents &&
      a.currency == b.currency &&
      a.txid == b.txid &&
      a.beneficiary == b.beneficiary &&
      timestamp(a.expiresAt) == timestamp(b.expiresAt)

  /**
   * A negative elapsed time, an unparsable serverTime or a Long overflow gives null, which display
   * reports as UNAVAILABLE.
   */
  fun serverNow(q: ManualPixQuote, elapsedMillis: Long): Long? {
    if (elapsedMillis < 0L) return null
    val baseline = timestamp(q.serverTime) ?: return null
    return runCatching { Math.addExact(baseline, elapsedMillis) }.getOrNull()
  }

  fun display(q: ManualPixQuote, activeAccountKey: String, now: Long?): Display {
    if (!valid(q) || q.accountKey != activeAccountKey || now == null) {
      return Display.UNAVAILABLE
    }
    val baseline = timestamp(q.serverTime) ?: return Display.UNAVAILABLE
    // A time earlier than the server's own snapshot cannot be trusted for expiry, so nothing is
    // shown as payable.
    if (now < baseline) return Display.UNAVAILABLE
    return when (q.status) {
      "REVIEW" -> Display.REVIEW
      "LOST" -> Display.LOST
      "REFUNDED" -> Display.REFUNDED
      "PARTIALLY_REFUNDED" -> Display.PARTIALLY_REFUNDED
      "CORRECTED" -> Display.CORRECTED
      "APPROVED" -> Display.APPROVED
      else -> {
        // Only DRAFT reaches this branch after valid. A hidden draft counts as expired whatever
        // the time.
        if (q.hidden) {
          Display.QUOTE_EXPIRED
        } else {
          val expiry = timestamp(q.expiresAt) ?: return Display.UNAVAILABLE
          // Expiry is exclusive: now equal to expiresAt is already QUOTE_EXPIRED.
          if (now < expiry) Display.PAYABLE else Display.QUOTE_EXPIRED
        }
      }
    }
  }

  /**
   * Refunded, partially refunded and corrected quotes offer no contact, so whatsappText and
   * emailText return null for them.
   */
  fun canContact(q: ManualPixQuote, activeAccountKey: String): Boolean =
      valid(q) &&
          q.accountKey == activeAccountKey &&
          q.status in setOf("DRAFT", "REVIEW", "LOST", "APPROVED")

  /**
   * Splits cents into whole units and a two-digit remainder, so 12345 becomes "123.45" and 5
   * becomes "0.05". Zero or out-of-range values throw IllegalArgumentException.
   */
  fun decimal(cents: Long): String {
    require(cents in 1L..999_999_999_999L) { "Invalid manual Pix amount" }
    return "${cents / 100}.${(cents % 100).toString().padStart(2, '0')}"
  }

  fun money(cents: Long, english: Boolean = false): String {
    require(cents in 0L..999_999_999_999L) { "Invalid manual Pix amount" }
    // Zero is formatted directly because decimal rejects it.
    val value = if (cents == 0L) "0.00" else decimal(cents)
    // 12345 becomes "R$ 123,45" or "BRL 123.45". No thousands separator is added.
    return if (english) "BRL $value" else "R$ ${value.replace('.', ',')}"
  }

  /**
   * The months value is not validated here, so any value other than 1, 6 or 12 gets the
   * unavailable label.
   */
  fun planLabel(q: ManualPixQuote, english: Boolean = false): String = when (q.months) {
    1 -> if (english) "Monthly Premium" else "Premium mensal"
    6 -> if (english) "Six-month Premium" else "Premium semestral"
    12 -> if (english) "Annual Premium" else "Premium anual"
    else -> if (english) "Plan unavailable" else "Plano indisponível"
  }

  fun statusLabel(q: ManualPixQuote, english: Boolean = false): String = when (q.status) {
    "REVIEW" -> if (english) "Under review" else "Em conferência"
    "LOST" -> if (english) "Request closed without proof of payment" else
        "Solicitação encerrada sem comprovante"
    "APPROVED" -> if (english) "Approved by administration" else "Aprovado pela administração"
    "DRAFT" -> if (english) "Quote" else "Cotação"
    "REFUNDED" -> if (english) "Refund recorded" else "Devolução registrada"
    "PARTIALLY_REFUNDED" -> if (english) "Partial refund recorded" else "Devolução parcial registrada"
    "CORRECTED" -> if (english) "Confirmation corrected" else "Confirmação corrigida"
    else -> if (english) "Refresh status" else "Atualize a situação"
  }

  // BR Code TLV field: two-digit id, two-digit UTF-8 byte length, value.
  private fun field(id: String, value: String): String {
    // The length counts UTF-8 bytes, not characters, so "São" has length 04 because ã takes two
    // bytes.
    val bytes = value.toByteArray(Charsets.UTF_8).size
    // An empty value or one over 99 bytes cannot fit the two-digit length and throws.
    require(id.length == 2 && id.all(Char::isDigit) && bytes in 1..99) { "Invalid BR Code field" }
    return id + bytes.toString().padStart(2, '0') + value
  }

  // CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) as four uppercase hex digits.
  fun crc16(value: String): String {
    var crc = 0xffff
    for (byte in value.toByteArray(Charsets.UTF_8)) {
      // Each byte is processed most significant bit first, with no bit reflection.
      crc = crc xor ((byte.toInt() and 0xff) shl 8)
      repeat(8) {
        val shifted = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
        // The mask drops bits shifted past 16, keeping crc in 0..0xFFFF.
        crc = shifted and 0xffff
      }
    }
    // Padding keeps a small result at four digits: 0xAB becomes "00AB".
    return crc.toString(16).uppercase().padStart(4, '0')
  }

  fun brCode(q: ManualPixQuote, activeAccountKey: String, now: Long?): String? {
    // Only a quote that display reports as PAYABLE gets a payload, so an expired, reviewed or
    // foreign-account quote yields null.
    if (display(q, activeAccountKey, now) != Display.PAYABLE) return null
    val account = field("00", "br.gov.bcb.pix") + field("01", q.beneficiary.pixKey)
    // Fields 26 and 62 nest other fields, so their lengths include the inner ids and lengths. The
    // amount is written with a dot by decimal.
    val base = field("00", "01") + field("01", "11") + field("26", account) +
        field("52", "0000") + field("53", "986") + field("54", decimal(q.amountCents)) +
        field("58", "BR") + field("59", q.beneficiary.name) + field("60", q.beneficiary.city) +
        field("62", field("05", q.txid)) + "6304"
    // The checksum covers everything up to and including "6304", the id and length of the checksum
    // field that follows.
    return base + crc16(base)
  }

  fun whatsappText(q: ManualPixQuote, activeAccountKey: String, english: Boolean = false): String? {
    if (!canContact(q, activeAccountKey)) return null
    return if (english) {
      listOf(
          "Hello. Please review my DriveMax manual Pix payment.",
          "Plan: ${planLabel(q, true)}",
          "Amount: ${money(q.amountCents, true)}",
          "Order: ${q.quoteId}",
          "Pix reference: ${q.txid}",
          "Name:",
          "CPF:",
          "I will attach the payment receipt in this chat.",
      ).joinToString("\n")
    } else {
      listOf(
          "Olá. Solicito a conferência do meu Pix manual DriveMax.",
          "Plano: ${planLabel(q)}",
          "Valor: ${money(q.amountCents)}",
          "Pedido: ${q.quoteId}",
          "Referência Pix: ${q.txid}",
          "Nome:",
          "CPF:",
          "Vou anexar o comprovante do pagamento neste atendimento.",
      ).joinToString("\n")
    }
  }

  /**
   * URLEncoder form-encodes, so spaces arrive as '+' and line breaks as %0A in the text parameter.
   */
  fun whatsappUrl(q: ManualPixQuote, activeAccountKey: String, english: Boolean = false): String? =
      whatsappText(q, activeAccountKey, english)?.let {
        "https://wa.me/$WHATSAPP?text=${URLEncoder.encode(it, "UTF-8")}"
      }

  fun emailText(q: ManualPixQuote, activeAccountKey: String, english: Boolean = false): String? {
    if (!canContact(q, activeAccountKey)) return null
    return if (english) {
      listOf(
          "Hello. Please review my DriveMax Pix payment.",
          "Plan: ${planLabel(q, true)}",
          "Amount: ${money(q.amountCents, true)}",
          "Order: ${q.quoteId}",
          "Pix reference: ${q.txid}",
          "Name:",
          "CPF:",
          "I will attach the payment receipt to this email.",
      ).joinToString("\n")
    } else {
      listOf(
          "Olá. Solicito a conferência do meu Pix DriveMax.",
          "Plano: ${planLabel(q)}",
          "Valor: ${money(q.amountCents)}",
          "Pedido: ${q.quoteId}",
          "Referência Pix: ${q.txid}",
          "Nome:",
          "CPF:",
          "Vou anexar o comprovante do pagamento a este e-mail.",
      ).joinToString("\n")
    }
  }

  fun emailUri(
      q: ManualPixQuote,
      activeAccountKey: String,
      english: Boolean = false,
      isCurrent: () -> Boolean = { true },
  ): String? {
    // The callback runs before any text is built. If it throws, that counts as not current and no
    // URI is returned.
    if (!runCatching(isCurrent).getOrDefault(false)) return null
    val body = emailText(q, activeAccountKey, english) ?: return null
    val subject =
        (if (english) "DriveMax - Pix payment receipt - " else "DriveMax - Comprovante Pix - ") +
            q.quoteId
    // mailto expects %20 for spaces rather than form-encoded '+'.
    fun encoded(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    // Subject and body are encoded separately so '&' or '=' inside them cannot break the query.
    return "mailto:$RECEIPT_EMAIL?subject=${encoded(subject)}&body=${encoded(body)}"
  }
}
