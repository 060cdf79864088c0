package br.com.calvizo.app

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Revision counter that is bumped on the main thread whenever the avatar changes. */
object AvatarChanges {
    var revision by mutableIntStateOf(0)
        private set

    fun changed() {
        // Callable from any thread; the increment always runs on the main looper.
        Handler(Looper.getMainLooper()).post { revision += 1 }
    }
}
