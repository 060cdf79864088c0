/*
 * Merges one finished operation into a day's record and returns the combined record, or null when
 * the operation is rejected. The operation's times are checked against the day, the current time
 * and the previous record, and then against records of other days. Only after that is the record
 * rebuilt from the sorted operations.
 */
package br.com.calvizo.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object WorkdayJournalR335Rules{
    fun include(
        previous:WorkdayRecord?,
        day:String,
        operation:WorkdayOperation,
        all:List<WorkdayRecord>,
        now:Long=System.currentTimeMillis(),
        zone:ZoneId=ZoneId.systemDefault()
    ):WorkdayRecord?{
        // runCatching turns exceptions into null, such as a malformed day in LocalDate.parse, and
        // each bare return exits include itself with null.
        return runCatching{
            val start=operation.startedAt?:return null
            val end=operation.endedAt?:return null
            // Start must fall on day in zone, so an operation starting late on the previous day is
            // rejected even if it ends inside day.
            if(
                start<=0L
                ||end<=start
                ||end>now
                ||Instant.ofEpochMilli(start).atZone(zone).toLocalDate()!=LocalDate.parse(day)
            ) return null
            if(previous?.hasOpenOperation==true||(previous!=null&&previous.operations.isEmpty()))return null

            // Reject the operation if it overlaps a record of another day (open records run until now)
            val collisionsBelongToTargetDay=all.filter{it.day!=day}
            if(
                collisionsBelongToTargetDay.any{record->
                    val existingStart=record.startedAt?:return@any false
                    val existingEnd=record.endedAt?:now
                    // Intervals are half-open, so an operation ending exactly at another record's
                    // start does not collide.
                    start<existingEnd&&end>existingStart
                }
            ) return null

            // Sorting by start makes first and last the day's boundaries; closings then equals the
            // operation count.
            val operations=(previous?.operations.orEmpty()+operation).sortedBy { it.startedAt }
            val first=operations.first()
            val last=operations.last()
            val combined=WorkdayRecord(
                day=day,
                initial=first.initial,
                final=last.final,
                elapsedMillis=operations.sumOf{it.duration},
                closings=operations.size,
                startedAt=first.startedAt,
                endedAt=last.endedAt,
                revisions=previous?.revisions.orEmpty(),
                operations=operations
            )
            combined.takeIf(WorkdayRules::valid)
        }.getOrNull()
    }
}
