package br.com.calvizo.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to money on the given owner, which must be a DriveMaxFloatingBrandOverlay or
 * invoke throws.
 */
internal class DriveMaxFloatingBrandMoneyFormatter(owner: Any) :
    FunctionReferenceImpl(
        1,
        owner,
        DriveMaxFloatingBrandOverlay::class.java,
        "money",
        "money(J)Ljava/lang/String;",
        0
    ),
    (Long) -> String {
    override fun invoke(cents: Long): String =
        (receiver as DriveMaxFloatingBrandOverlay).money(cents)
}
