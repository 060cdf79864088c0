package br.com.calvizo.app

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Moves a waiting camera start on each time the screen is resumed. */
class CameraStartResumeObserverR314(private val resumed: () -> Unit) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) = resumed()
}
