/*
 * When the previous comparator ties, orders Triple elements by their first component ascending,
 * with nulls first.
 */
package br.com.calvizo.app

class ReportFinancialCoreR363AllocateThenBy<T>(private val previous:Comparator<T>):Comparator<T>{override fun compare(a:T,b:T):Int{val r=previous.compare(a,b);return if(r!=0)r else compareValues((a as Triple<*,*,*>).first as Comparable<*>?,(b as Triple<*,*,*>).first as Comparable<*>?)}}
