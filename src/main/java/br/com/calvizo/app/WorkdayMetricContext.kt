/*
 * Holds labelled text pairs, a daily flag, an optional period label and defaulted counters.
 */
package br.com.calvizo.app

data class WorkdayMetricContext(
    val fields:List<Pair<String,String>>,
    val daily:Boolean,
    val periodLabel:String?=null,
    val openPeriods:Int=0,
    val missingJournal:Boolean=false,
    val unknownCosts:Int=0
)
