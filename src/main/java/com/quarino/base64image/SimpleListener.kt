/*
 * Listener with empty callbacks, so subclasses override only what they need.
 */
package com.quarino.base64image

abstract class SimpleListener<in T> : Listener<T> {
    override fun onRetry(count: Int) {}
    override fun onCompleted(result: T) {}
    override fun onStart() {}
}
