/*
 * Orders Triple elements by their third component, largest first, with null thirds last.
 */
package br.com.calvizo.app

class ReportFinancialCoreR363AllocateCompareByDescending<T>:Comparator<T>{override fun compare(a:T,b:T):Int=compareValues((b as Triple<*,*,*>).third as Comparable<*>?,(a as Triple<*,*,*>).third as Comparable<*>?)}
