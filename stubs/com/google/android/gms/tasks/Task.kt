// Stand-in for the Play services Task: the outcome of an asynchronous call, whose completion
// listeners run on the main looper.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

/**
 * No result value here, unlike the Play services Task with getResult.
 */
class Task<TResult> {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<OnCompleteListener<TResult>>()
    private var complete = false

    var isSuccessful = false
        private set

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        mainHandler.post { if (complete) listener.onComplete(this) else listeners.add(listener) }
        return this
    }

    /** Ends the task from any thread; the listeners then run on the main looper. */
    internal fun finish(successful: Boolean) {
        mainHandler.post {
            isSuccessful = successful
            complete = true
            listeners.forEach { it.onComplete(this) }
        }
    }
}
