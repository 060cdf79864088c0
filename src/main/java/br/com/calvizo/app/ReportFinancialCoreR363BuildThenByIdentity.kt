/*
 * When the previous comparator ties, compares row identity ascending, so rows that are equal on
 * the earlier key still get a fixed order.
 */
package br.com.calvizo.app

class ReportFinancialCoreR363BuildThenByIdentity<T>(private val previous:Comparator<T>):Comparator<T>{override fun compare(a:T,b:T):Int{val r=previous.compare(a,b);return if(r!=0)r else compareValues((a as ReportFinancialRowR363).identity as Comparable<*>?,(b as ReportFinancialRowR363).identity as Comparable<*>?)}}
