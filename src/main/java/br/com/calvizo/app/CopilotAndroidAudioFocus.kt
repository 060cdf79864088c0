package br.com.calvizo.app

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager

/** Ducks other audio (music, navigation) while the copilot speaks, and gives the focus back after. */
class CopilotAndroidAudioFocus(context: Context) {
    private val audio = context.applicationContext.getSystemService(AudioManager::class.java)
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(CopilotAudio.attributes())
        .build()

    fun request(): Boolean =
        runCatching { audio?.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED }.getOrDefault(false)

    fun abandon() {
        runCatching { audio?.abandonAudioFocusRequest(request) }
    }
}
