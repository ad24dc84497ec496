/*
 * Callbacks that report the start, the retries and the final result of a background task.
 */
package com.quarino.base64image

interface Listener<in T> {
    fun onRetry(count: Int)
    fun onCompleted(result: T)
    fun onStart()
}
