// Stand-in for Google Play services' Task: holds a result that is already there.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        // Calls the listener at once on the caller's thread; Play services instead dispatches it
        // on the main thread.
        listener.onSuccess(result)
        return this
    }
}
