/*
 * Orders rows by the first non-null of serviceAt, paidAt and incurredAt, and rows with none of
 * these last.
 */
package br.com.calvizo.app

class ReportFinancialCoreR363BuildCompareBy<T>:Comparator<T>{override fun compare(a:T,b:T):Int=compareValues((a as ReportFinancialRowR363).let{it.serviceAt?:it.paidAt?:it.incurredAt?:Long.MAX_VALUE},(b as ReportFinancialRowR363).let{it.serviceAt?:it.paidAt?:it.incurredAt?:Long.MAX_VALUE})}
