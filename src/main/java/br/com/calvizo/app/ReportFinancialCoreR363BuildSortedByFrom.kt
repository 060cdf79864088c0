/*
 * Orders quantity evidence by from, ascending; a null from, if any, sorts first.
 */
package br.com.calvizo.app

class ReportFinancialCoreR363BuildSortedByFrom<T>:Comparator<T>{override fun compare(a:T,b:T):Int=compareValues((a as ReportQuantityEvidenceR363).from as Comparable<*>?,(b as ReportQuantityEvidenceR363).from as Comparable<*>?)}
