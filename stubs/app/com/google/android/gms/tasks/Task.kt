// Stand-in for Play services' Task (com.google.android.gms.tasks), for the ML Kit stand-in: the members the app calls.
// The work runs on a worker thread; listeners are called on the main thread once it is done.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class Task<T> internal constructor(work: () -> T) {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<() -> Unit>()
    @Volatile private var done = false
    private var value: T? = null
    private var failure: Exception? = null

    init {
        worker.execute {
            try { value = work() } catch (error: Exception) { failure = error }
            val ready = synchronized(this) { done = true; listeners.toList().also { listeners.clear() } }
            ready.forEach { main.post(it) }
        }
    }

    val isComplete: Boolean get() = done
    val isSuccessful: Boolean get() = done && failure == null
    val exception: Exception? get() = failure

    private fun listen(call: () -> Unit): Task<T> {
        val now = synchronized(this) { if (!done) listeners += call; done }
        if (now) main.post(call)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = listen { if (failure == null) listener(value as T) }
    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = listen { failure?.let(listener) }
    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> = listen { listener(this) }

    private companion object {
        val worker = Executors.newCachedThreadPool { runnable -> Thread(runnable, "ocr-stand-in").apply { isDaemon = true } }
    }
}
