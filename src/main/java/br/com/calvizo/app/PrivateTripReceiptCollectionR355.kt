/*
 * Combines positive private trip entries with refunds turned into negative entries, keeps those
 * inside the optional inclusive window, and orders them by time then id.
 */
package br.com.calvizo.app

object PrivateTripReceiptCollectionR355 {
    fun inPeriod(entries: List<PrivateTripEntry>, from: Long?, until: Long?, adjustments: List<WalletAdjustmentR359> = emptyList()): PrivateTripReceiptPeriodR355 {
        WalletRefundRulesR359.validate(adjustments)
        // Each refund must match exactly one entry and an identical rebuilt source, or this
        // throws.
        val returns=adjustments.filter{it.kind==WalletAdjustmentKindR359.REFUND&&it.source.identity.startsWith("private:")}.map{r->val e=entries.singleOrNull{"private:"+it.id==r.source.identity}?:error("Refund source unavailable");check(WalletRefundRulesR359.source(WalletRefundRulesR359.privateDetail(e))==r.source);PrivateTripEntry(r.id,r.at,-WalletRefundRulesR359.money(r.amountCents),null,null,null,null,null,null,null,false,false,null,r.source.tripId,r.source.phase,false,adjustmentKind="refund")}
        // A null bound leaves that side open.
        val selected=(entries.filter{it.amount>0.0}+returns).filter{!((from!=null&&it.confirmedAt<from)||(until!=null&&it.confirmedAt>until))}.sortedWith(compareBy<PrivateTripEntry>{it.confirmedAt}.thenBy{it.id})
        return PrivateTripReceiptPeriodR355(selected)
    }
}
