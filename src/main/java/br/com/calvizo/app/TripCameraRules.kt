/*
 * Constants and pure checks for loop recording: retention, storage limits, orientation maths,
 * timer text, start conditions and matching recording file names.
 */
package br.com.calvizo.app

import java.util.Locale

object TripCameraRules {
    const val MAX_DURATION_MS=30*60*1_000
    const val LOOP_SEGMENT_MS=60*1_000
    const val MAX_FILE_BYTES=512L*1024*1024
    const val RESERVED_BYTES=64L*1024*1024
    const val MIN_FREE_BYTES=128L*1024*1024
    val retentionMinutes=listOf(5,10,15,30,60)

    /**
     * Any value outside the list falls back to 15 minutes.
     */
    fun retention(value:Int)=if(value in retentionMinutes)value else 15

    /**
     * A completion time of zero or less never counts as expired.
     */
    fun expired(completedAt:Long,now:Long,minutes:Int)=completedAt>0&&completedAt<now-retention(minutes)*60_000L

    // Caps the file size while keeping a reserve of free space on the device.
    fun fileLimit(freeBytes:Long):Long?=
        if(freeBytes<MIN_FREE_BYTES) null else minOf(MAX_FILE_BYTES,freeBytes-RESERVED_BYTES)

    /**
     * Front cameras add the display rotation and others subtract it, and the double modulo keeps
     * the result in 0..359. For example, sensor 90 and display 270 on a back camera give 180.
     */
    fun orientation(sensorDegrees:Int,displayDegrees:Int,front:Boolean)=
        (((if(front)displayDegrees else-displayDegrees)+sensorDegrees)%360+360)%360

    /**
     * Width and height swap only at 90 or 270 degrees, negative angles included.
     */
    fun orientedSize(width:Int,height:Int,rotation:Int)=
        if(((rotation%360)+360)%180==90)height to width else width to height

    fun clock(seconds:Long):String{
        // Negative seconds show as 00:00, and minutes do not wrap into hours, so 3725 gives 62:05.
        val total=seconds.coerceAtLeast(0)
        return "%02d:%02d".format(Locale.ROOT,total/60,total%60)
    }
    fun startAllowed(
        entitled:Boolean,visible:Boolean,camera:Boolean,audioRequested:Boolean,
        microphone:Boolean,notifications:Boolean,
    )=
        entitled&&visible&&camera&&(!audioRequested||microphone)&&notifications

    fun recordingName(value:String)=
        value.matches(Regex("DriveMax_[0-9]{8}_[0-9]{6}_[a-f0-9]{8}\\.mp4"))
}
