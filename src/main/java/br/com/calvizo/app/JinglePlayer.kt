/*
 * Synthesizes a two-tone beep as 16-bit mono PCM and plays it once through a static AudioTrack,
 * rising in pitch when green is true and falling otherwise. play passes start to
 * CopilotSpeechPlayback.signal as a block that receives a done callback. start renders and plays
 * the tones, then a main-thread timer ends playback after 650 ms. All exits go through one
 * lock-guarded finish that releases the track at most once; only the returned cancel function
 * skips onComplete.
 */
package br.com.calvizo.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import kotlin.math.sin

/** Jingle curto para sinais simples. */
object JinglePlayer {

    fun play(green: Boolean, volumePercent: Int = 55) {
        CopilotSpeechPlayback.signal(false) { done ->
            start(green, volumePercent, done)
        }
    }

    internal fun start(green: Boolean, volumePercent: Int, onComplete: () -> Unit): () -> Unit {
        val mainHandler = Handler(Looper.getMainLooper())
        var audio: AudioTrack? = null
        var finished = false
        var scheduled: Runnable? = null
        val lock = Any()
        // The lock claims the finished flag and detaches the track, so any later call returns
        // early. Stop and release run outside the lock, each wrapped so a failing stop still lets
        // release run.
        fun finish(notify: Boolean) {
            val track = synchronized(lock) {
                if (finished) return
                finished = true
                scheduled?.let(mainHandler::removeCallbacks)
                val current = audio
                audio = null
                current
            }
            track?.run {
                runCatching { stop() }
                runCatching { release() }
            }
            if (notify) onComplete()
        }
        val cancel: () -> Unit = {
            finish(notify = false)
        }
        // If jingleVolume returns 55, volume is 0.55. Zero or below skips playback but still
        // notifies.
        val volume = DisplayPreferences.jingleVolume(volumePercent) / 100.0
        if (volume <= 0.0) {
            finish(notify = true)
            return cancel
        }
        try {
            val sampleRate = 22050
            val stable = 0.17
            val gap = 0.05
            // 22050 × 0.17 truncates to 3748 samples per tone, and the gap to 1102. That gives
            // 3748 × 2 + 1102 = 8598 shorts, with the gap left as zero-valued silence.
            val samplesPerTone = (sampleRate * stable).toInt()
            val gapSamples = (sampleRate * gap).toInt()
            val frequencies = if (green) doubleArrayOf(587.33, 783.99) else doubleArrayOf(440.0, 293.66)
            val pcm = ShortArray(samplesPerTone * frequencies.size + gapSamples * (frequencies.size - 1))
            frequencies.forEachIndexed { index, freq ->
                val offset = index * (samplesPerTone + gapSamples)
                repeat(samplesPerTone) { i ->
                    val envelope = (1.0).coerceAtMost(minOf(i / 600.0, (samplesPerTone - i) / 600.0)).coerceAtLeast(0.0)
                    // The envelope ramps linearly over the first and last 600 samples of each
                    // tone. A peak of 7000 × volume stays inside the Short range.
                    val sample = sin(freq * 2.0 * Math.PI * i / sampleRate) * envelope * 7000 * volume
                    pcm[offset + i] = sample.toInt().toShort()
                }
            }
            // Samples are written low byte first, so 8598 samples become 17196 bytes.
            val bytes = ByteArray(pcm.size * 2)
            pcm.forEachIndexed { index, sample ->
                val value = sample.toInt()
                bytes[index * 2] = (value and 0xFF).toByte()
                bytes[index * 2 + 1] = (value shr 8 and 0xFF).toByte()
            }
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(bytes.size)
                .build()
            // The track is stored before the write so that a failed write lets finish release it.
            audio = track
            // A short write throws here and lands in the catch, which notifies.
            check(track.write(bytes, 0, bytes.size) == bytes.size)
            track.play()
        } catch (_: Exception) {
            finish(notify = true)
            return cancel
        }
        val complete = Runnable { finish(notify = true) }
        try {
            // The clip lasts about 8598 / 22050 ≈ 0.39 s, so this timer fires after it ends.
            mainHandler.postDelayed(complete, 650L)
            scheduled = complete
        } catch (_: Exception) {
            finish(notify = true)
        }
        // Calling this stops playback without invoking onComplete.
        return cancel
    }
}
