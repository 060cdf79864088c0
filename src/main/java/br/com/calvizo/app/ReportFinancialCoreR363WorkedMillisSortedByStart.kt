/*
 * Orders work intervals by start, ascending, and puts a null start before all others.
 */
package br.com.calvizo.app

class ReportFinancialCoreR363WorkedMillisSortedByStart<T>:Comparator<T>{override fun compare(a:T,b:T):Int=compareValues(
    (a as ReportWorkIntervalR363).start as Comparable<*>?,
    (b as ReportWorkIntervalR363).start as Comparable<*>?
)}
