/*
 * Plays a short interface sound through one lazily built SoundPool, gated by a stored preference
 * that defaults to on. prepare builds the pool and starts loading the sample. ready turns true
 * only when loading succeeds, and until then both play paths return silently.
 */
package br.com.calvizo.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.Looper

object InterfaceSound {
    private const val PREFS = "drivemax_interface"
    private const val KEY_ENABLED = "glass_enabled"

    private var pool: SoundPool? = null
    private var sample = 0

    /**
     * Set by the SoundPool load callback and read by play callers, which may run on different
     * threads.
     */
    @Volatile
    private var ready = false

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
        if (!enabled) pool?.autoPause()
    }

    /**
     * Synchronized so that concurrent first calls build a single pool. Any failure is swallowed,
     * and if the builder throws, pool stays null and the next call tries again.
     */
    @Synchronized
    fun prepare(context: Context) {
        if (pool != null) return
        runCatching {
            val nextPool = SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .build()
            pool = nextPool
            nextPool.setOnLoadCompleteListener { _, _, status -> ready = status == 0 }
            sample = nextPool.load(context.applicationContext, R.raw.ui_glass, 1)
        }
    }

    fun play(context: Context) {
        if (!enabled(context)) return
        prepare(context)
        if (!ready) return
        // The arguments are full left and right volume, priority 1, no loop and normal rate.
        runCatching { pool?.play(sample, 1f, 1f, 1, 0, 1f) }
    }

    fun playNotice(context: Context): Boolean {
        if (!enabled(context) || !CopilotSpeechPlayback.allowsBackground()) return false
        prepare(context)
        if (!ready) return false
        val output = pool ?: return false
        var started = false
        val cancel = CopilotSpeechPlayback.signal(false) { done ->
            val stream = output.play(sample, 1f, 1f, 1, 0, 1f)
            // SoundPool returns stream ID 0 when playback fails.
            started = stream > 0
            if (!started) {
                done()
                return@signal {}
            }
            // SoundPool não tem listener de término, então o fim é sinalizado após uma duração fixa.
            val handler = Handler(Looper.getMainLooper())
            val end = Runnable { done() }
            handler.postDelayed(end, 200L)
            // Returned as the cancel action: it drops the pending done so that done cannot fire
            // after cancellation, then stops the stream.
            val stop: () -> Unit = {
                handler.removeCallbacks(end)
                runCatching { output.stop(stream) }
            }
            stop
        }
        // started is true only if signal ran the block before returning.
        return cancel != null && started
    }
}
